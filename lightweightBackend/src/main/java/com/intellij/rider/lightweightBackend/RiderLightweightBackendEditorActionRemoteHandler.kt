/*
 * Decides how editor actions and typed keys are handled for one app session. While the lightweight
 * backend flag is off, both calls fall back to the default frontend behaviour. While it is on,
 * they run synchronously through the application-level executor for this session, and its Boolean
 * result is returned unchanged.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rider.rdclient.languages.DefaultFrontendRemoteEditorActionHandler

class RiderLightweightBackendEditorActionRemoteHandler(val session: ClientAppSession) :
  DefaultFrontendRemoteEditorActionHandler() {

  override fun handleEditorActionSynchronously(frontendEditorActionId: String, editor: Editor): Boolean {
    if (!isLightweightBackendEnabled) return super.handleEditorActionSynchronously(frontendEditorActionId, editor)

    val executor = RiderLightweightBackendExecutor.getInstance(application)

    return executor.executeEditorActionSynchronously(session, frontendEditorActionId, editor)
  }

  override fun handleTypedKeySynchronously(key: Char, editor: Editor): Boolean {
    if (!isLightweightBackendEnabled) return super.handleTypedKeySynchronously(key, editor)

    val executor = RiderLightweightBackendExecutor.getInstance(application)

    return executor.typeKeySynchronously(session, key, editor)
  }

  /**
   * Availability follows the flag alone, matching the branches above.
   */
  override fun isAvailable(): Boolean {
    return isLightweightBackendEnabled
  }
}
