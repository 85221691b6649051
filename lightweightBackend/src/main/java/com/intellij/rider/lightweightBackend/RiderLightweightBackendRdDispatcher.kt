/*
 * Dispatcher whose permitted modalities come from the application-level lightweight backend
 * service instead of the base dispatcher's own instance.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.components.service
import com.intellij.util.getApplication
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.protocol.PermittedModalitiesImpl
import com.jetbrains.rdclient.protocol.RdDispatcher

class RiderLightweightBackendRdDispatcher(application: Application, lifetime: Lifetime) : RdDispatcher(application, lifetime) {
  /**
   * Looks up the service on every read rather than keeping it in this dispatcher.
   */
  override val permittedModalitiesInstance: PermittedModalitiesImpl
    get() = getApplication().service<RiderLightweightBackendPermittedModalitiesImpl>()
}
