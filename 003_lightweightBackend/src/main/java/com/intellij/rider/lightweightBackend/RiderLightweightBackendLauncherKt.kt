package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Key
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.protocolError

internal val lightweightProtocolManagerKey = Key<ProtocolManager>("LightweightBackendProtocolManager")
internal val logger: Logger = logger<RiderLightweightBackendLauncher>()

/**
 * Fails through protocolError when no manager is stored, so
 * initializeLightweightProtocolManagerIfNeeded must run first.
 */
internal fun getLightweightProtocolManager(application: Application): ProtocolManager {
  return application.getUserData(lightweightProtocolManagerKey) ?: protocolError(application, "Can't find lightweight protocol manager")
}
