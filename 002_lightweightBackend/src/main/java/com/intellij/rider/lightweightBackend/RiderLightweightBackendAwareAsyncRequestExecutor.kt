/*
 * Picks the executor implementation lazily, on first access. It uses the lightweight-aware old
 * executor when the lightweight backend is enabled and the inherited implementation when it is
 * not. It throws NotImplementedError whenever the new patch-engine executor flag is on, whatever
 * the lightweight setting.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.patches.isPatchEngineNewAsyncRequestExecutorEnabled
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorImpl

import kotlinx.coroutines.CoroutineScope

class RiderLightweightBackendAwareAsyncRequestExecutor(
  session: ClientAppSession,
  scope: CoroutineScope
) : FrontendAsyncRequestExecutor(session, scope) {

  override val impl: FrontendAsyncRequestExecutorImpl by lazy {
    if (isPatchEngineNewAsyncRequestExecutorEnabled) {
      throw NotImplementedError("Rider lightweight implementation for FrontendAsyncRequestExecutorNew isn't implemented yet.")
    }

    // use RiderLightweightBackendAwareAsyncRequestExecutorOld only if lightweight backend is enabled
    if (!isLightweightBackendEnabled) super.impl
    else RiderLightweightBackendAwareAsyncRequestExecutorOld(session)
  }
}
