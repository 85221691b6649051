/*
 * Asks the application-level lightweight protocol manager to force shut down the given lightweight
 * backend protocol host.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.util.application

internal class ForceShutdownLightweightBackend(
  private val lightweightBackendProtocolHost: RiderLightweightBackendProtocolHost
) {
  fun run() {
    getLightweightProtocolManager(application).forceShutdownLightweightBackend(lightweightBackendProtocolHost)
  }
}
