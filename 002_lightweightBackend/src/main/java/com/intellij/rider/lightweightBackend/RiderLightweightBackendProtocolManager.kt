/*
 * Provides the protocol manager for the lightweight backend. Each factory and lookup method reads
 * the lightweight backend setting and, when it is off, returns exactly what the base
 * ProtocolManager would. When it is on, it hands out lightweight-specific dispatcher and protocol
 * host types and resolves a project's host through getLightweightProtocolHost. The companion holds
 * the user data keys that link regular and lightweight app and project sessions in both
 * directions.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.getApplication
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.rider.protocol.DelayedServerWire
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.ReSharperProcessBase

class RiderLightweightBackendProtocolManager(application: Application, componentLifetime: Lifetime) : ProtocolManager(application, componentLifetime, true) {
  /**
   * Appends a suffix so this protocol's name differs from the regular one, e.g. "X" becomes "X
   * LightweightBackend".
   */
  override fun getProtocolName() = super.getProtocolName() + " LightweightBackend"

  override fun createRdDispatcher(application: Application, lifetime: Lifetime): RdDispatcher =
    if (!isLightweightBackendEnabled) super.createRdDispatcher(application, lifetime)
    else RiderLightweightBackendRdDispatcher(application, lifetime)

  /**
   * The setting is read on every call, so a later change sends lookups back to the base
   * implementation without recreating this manager.
   */
  override fun getProtocolHost(project: Project): ProtocolHostWithBackend {
    if (!isLightweightBackendEnabled)
      return super.getProtocolHost(project)
    return getLightweightProtocolHost(project) as ProtocolHostWithBackend
  }

  /**
   * Only the protocol and wire from the pair are passed on, together with the application and a
   * process that may be null.
   */
  override fun createProtocolHostWithBackend(id: String, lifetimeDefinition: LifetimeDefinition, pair: Pair<Protocol, DelayedServerWire>, process: ReSharperProcessBase?): ProtocolHostWithBackend {
    if (!isLightweightBackendEnabled)
      return super.createProtocolHostWithBackend(id, lifetimeDefinition, pair, process)
    return RiderProtocolHostWithLightweightBackend(id, lifetimeDefinition, pair.first, pair.second, getApplication(), process)
  }

  companion object {
    /**
     * Keys come in pairs: the lightweight key is stored on the original session and the original
     * key on the lightweight one, as the registration handler does for project sessions.
     */
    val lightweightAppSessionKey = Key<ClientAppSession>("Lightweight ClientAppSession")
    val originalAppSessionKey = Key<ClientAppSession>("Original ClientAppSession")
    val lightweightProjectSessionKey = Key<ClientProjectSession>("Lightweight ClientProjectSession")
    val originalProjectSessionKey = Key<ClientProjectSession>("Original ClientProjectSession")
  }
}
