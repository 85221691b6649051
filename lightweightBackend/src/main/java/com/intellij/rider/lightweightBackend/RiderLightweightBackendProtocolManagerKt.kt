/*
 * Holds the user-data key for the lightweight protocol manager and an Application getter that
 * returns the stored manager. The getter calls protocolError when no manager is stored or the
 * stored one has another type.
 */
@file:JvmName("RiderLightweightBackendProtocolManagerKt")

package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.util.Key
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.protocolError

internal val lightweightProtocolManagerKey = Key<ProtocolManager>("LightweightBackendProtocolManager")

val Application.lightweightProtocolManager: RiderLightweightBackendProtocolManager
    get() = getUserData(lightweightProtocolManagerKey) as? RiderLightweightBackendProtocolManager
        ?: protocolError("Can't find lightweight protocol manager")
