/*
 * Reports whether the lightweight backend is on. It reads the registry on each access and forces
 * the result off, with a warning, when the patch engine is disabled.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

private const val LIGHTWEIGHT_BACKEND_REGISTRY_SETTING = "lightweight.backend.enabled"

val isLightweightBackendEnabled: Boolean
  get() {
    val isLightweightBackendEnabled = Registry.`is`(LIGHTWEIGHT_BACKEND_REGISTRY_SETTING, false)
    // Registry on but patch engine off yields false, so callers fall back to their regular backend
    // paths.
    if (isLightweightBackendEnabled && !isPatchEngineEnabled) {
      Logger.getInstance(ReSharperMultiBackendLauncher::class.java).warn("PatchEngine is expected to be enabled when using lightweight backend. Lightweight backend will be disabled.")
      return false
    }
    return isLightweightBackendEnabled
  }
