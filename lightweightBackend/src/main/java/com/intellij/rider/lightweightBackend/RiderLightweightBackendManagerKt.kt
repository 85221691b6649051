/*
 * Defines the registry keys for the lightweight backend and top-level getters that query the
 * Registry on every access, so changes show up on the next read. When a lookup falls back to its
 * default, enabled is false and the process restart, container restart and rd models retry limits
 * are 1, 5 and 10.
 */
@file:JvmName("RiderLightweightBackendManagerKt")

package com.intellij.rider.lightweightBackend

import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryValue

const val LIGHTWEIGHT_BACKEND_REGISTRY_SETTING = "lightweight.backend.enabled"
const val LIGHTWEIGHT_BACKEND_PROCESS_RESTART_RETRY_LIMIT_REGISTRY_SETTING = "lightweight.backend.process.restart.retry.limit"
const val LIGHTWEIGHT_BACKEND_CONTAINER_RESTART_RETRY_LIMIT_REGISTRY_SETTING = "lightweight.backend.container.restart.retry.limit"
const val LIGHTWEIGHT_BACKEND_RD_MODELS_RETRY_LIMIT_REGISTRY_SETTING = "lightweight.backend.rd.models.retry.limit"

/**
 * Returns the RegistryValue object itself, which the manager uses to subscribe to changes and to
 * write the flag. The getters below read only its current value.
 */
val lightweightBackendRegistrySetting: RegistryValue
    get() = Registry.get(LIGHTWEIGHT_BACKEND_REGISTRY_SETTING)

val isLightweightBackendEnabled: Boolean
    get() = Registry.`is`(LIGHTWEIGHT_BACKEND_REGISTRY_SETTING, false)

val lightweightBackendProcessRestartRetryLimit: Int
    get() = Registry.intValue(LIGHTWEIGHT_BACKEND_PROCESS_RESTART_RETRY_LIMIT_REGISTRY_SETTING, 1)

val lightweightBackendContainerRestartRetryLimit: Int
    get() = Registry.intValue(LIGHTWEIGHT_BACKEND_CONTAINER_RESTART_RETRY_LIMIT_REGISTRY_SETTING, 5)

val lightweightBackendRdModelsRetryLimit: Int
    get() = Registry.intValue(LIGHTWEIGHT_BACKEND_RD_MODELS_RETRY_LIMIT_REGISTRY_SETTING, 10)
