/*
 * Gives the launcher non-null access to the manager read through the application's
 * lightweightProtocolManager property.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application

internal fun getLightweightProtocolManager(application: Application): RiderLightweightBackendProtocolManager {
  return application.lightweightProtocolManager
}
