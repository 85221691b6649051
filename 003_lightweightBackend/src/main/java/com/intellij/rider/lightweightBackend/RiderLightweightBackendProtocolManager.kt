/*
 * Extends the Rider protocol manager so that, while the lightweight backend registry flag is on,
 * the dispatcher and the protocol host it builds are the lightweight variants. Each factory method
 * reads the flag at the moment it is called, so changing the registry only affects objects created
 * afterwards. With the flag off, every call falls through to the base behaviour.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.util.getApplication
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.rider.protocol.DelayedServerWire
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.ReSharperProcessBase

import kotlin.Pair

class RiderLightweightBackendProtocolManager(application: Application, componentLifetime: Lifetime) :
  ProtocolManager(application, componentLifetime, true) {

  /**
   * Appends a suffix to the base name, e.g. a base name "X" becomes "X LightweightBackend".
   */
  override fun getProtocolName(): String {
    return super.getProtocolName() + " LightweightBackend"
  }

  override fun createRdDispatcher(application: Application, lifetime: Lifetime): RdDispatcher {
    // Reads the registry directly rather than the manager's reactive property.
    if (!isLightweightBackendEnabled) {
      return super.createRdDispatcher(application, lifetime)
    }
    return RiderLightweightBackendRdDispatcher(application, lifetime)
  }

  override fun createProtocolHostWithBackend(id: String,
                                             lifetimeDefinition: LifetimeDefinition,
                                             pair: Pair<Protocol, DelayedServerWire>,
                                             process: ReSharperProcessBase?): ProtocolHostWithBackend {
    if (!isLightweightBackendEnabled) {
      return super.createProtocolHostWithBackend(id, lifetimeDefinition, pair, process)
    }

    // Unpacks the protocol and wire from the pair and passes the current application instead of a
    // parameter.
    return RiderLightweightBackendProtocolHost(id, lifetimeDefinition, pair.first, pair.second, getApplication(), process)
  }

}
