/*
 * Protocol host for the lightweight backend: it always creates a lightweight client session, and
 * while the registry flag is on it also swaps in the listener manager that only accepts logger
 * extensions. The flag is read each time the listener manager is created.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAppSessionImpl
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.protocol.DelayedServerWire
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.ReSharperProcessBase

class RiderLightweightBackendProtocolHost(
  id: String,
  lifetimeDefinition: LifetimeDefinition,
  protocol: Protocol,
  wire: DelayedServerWire,
  application: Application,
  process: ReSharperProcessBase?
)
  : ProtocolHostWithBackend(id, lifetimeDefinition, protocol, wire, application, process) {

  /**
   * With the flag off, the default listener manager is used. Otherwise only logger extensions are
   * listened to.
   */
  override fun createProtocolExtListenerManager(protocol: Protocol): ProtocolExtListenerManager {
    if (!isLightweightBackendEnabled)
      return super.createProtocolExtListenerManager(protocol)
    // Uses this host's lifetime and session, with the fixed endpoint name "IDE Frontend".
    return RiderLightweightBackendProtocolExtListenerManager(lifetime, session, protocol, "IDE Frontend")
  }

  override fun createAppSession(application: Application, protocol: Protocol): ClientAppSessionImpl {
    // This session type is used whether or not the flag is on; an application that is not an
    // ApplicationImpl makes the cast throw.
    return RiderLightweightBackendClientAppSessionImpl(fakeProtocolClientId, application as ApplicationImpl, protocol)
  }
}
