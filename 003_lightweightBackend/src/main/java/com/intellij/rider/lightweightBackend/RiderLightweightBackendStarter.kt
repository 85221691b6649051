/*
 * Initializes the lightweight backend host once the application starts, after polling every 10 ms
 * until components are loaded.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.diagnostic.LoadingState
import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.components.service
import com.intellij.util.application
import kotlinx.coroutines.delay

class RiderLightweightBackendStarter : ApplicationInitializedListener {
  override suspend fun execute() {
    waitUntilRegistryReady()
    application.service<RiderLightweightBackendHost>().initialize()
  }

  private suspend fun waitUntilRegistryReady() {
    // Has no upper bound, so initialization waits as long as loading takes.
    while (!LoadingState.COMPONENTS_LOADED.isOccurred) {
      delay(10)
    }
  }
}
