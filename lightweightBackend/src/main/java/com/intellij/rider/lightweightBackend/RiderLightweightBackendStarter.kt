/*
 * Starts the lightweight backend host once the application has initialized and its components have
 * loaded.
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
    // Polls every 10 ms so that initialize() never runs before components are loaded.
    while (!LoadingState.COMPONENTS_LOADED.isOccurred) delay(10L)
  }
}
