/*
 * Limits protocol extension listening to the logger model, so a lightweight backend session reacts
 * to no other extensions.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.util.lifetime.Lifetime

class RiderLightweightBackendProtocolExtListenerManager(
  lifetime: Lifetime,
  appSession: ClientAppSession,
  protocol: Protocol,
  endpoint: String
) : ProtocolExtListenerManager(lifetime, appSession, protocol, endpoint) {

  override fun isExtListeningAllowed(boundExt: RdExtBase): Boolean {
    // Compares exact classes, so a subclass of LoggerModel is not allowed.
    return LoggerModel::class.java == boundExt.javaClass
  }
}
