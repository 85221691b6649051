@file:JvmName("RiderLightweightBackendManagerKt")

package com.intellij.rider.lightweightBackend

import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue

/**
 * isLightweightBackendEnabled reads this key on every access, defaulting to false, unlike the
 * manager's listener-driven property.
 */
const val LIGHTWEIGHT_BACKEND_REGISTRY_SETTING = "lightweight.backend.enabled"

fun getLightweightBackendRegistrySetting(): RegistryValue = Registry.get(LIGHTWEIGHT_BACKEND_REGISTRY_SETTING)

/*
 * Please note, there is [RiderLightweightBackendManager] that is controlled
 * by this registry setting and presents it with a reactive Property.
 */
val isLightweightBackendEnabled
  get() = Registry.`is`(LIGHTWEIGHT_BACKEND_REGISTRY_SETTING, false)
