/*
 * Starts the lightweight protocol with the early backend, then follows protocol sessions and their
 * project sessions to keep the lightweight backend launched for the current project session.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.protocol.getProjectSessionFlow
import com.jetbrains.rider.protocol.getProtocolManager
import kotlinx.coroutines.flow.collectLatest

class InitializeLightweightBackendCoroutine(
  private val host: RiderLightweightBackendHost,
  private val lightweightBackendEnabledLifetime: Lifetime
) {
  suspend fun run() {
    host.initializeLightweightProtocolWithEarlyBackend(lightweightBackendEnabledLifetime = lightweightBackendEnabledLifetime)

    val protocolSessionsFlow = getProtocolManager(application).protocolSessionsFlow
    protocolSessionsFlow.collectEachLatest {
      // collectLatest cancels the work for the previous project session when a new one arrives,
      // and a null session is skipped.
      it.getProjectSessionFlow().collectLatest {
        val projectSession = it ?: return@collectLatest
        host.keepLightweightBackendLaunched(lightweightBackendEnabledLifetime = lightweightBackendEnabledLifetime,
                                            fullBackendProjectSession = projectSession)
      }
    }
  }
}
