/*
 * Logs protocol exceptions with a "[LightweightBackend]" tag when the setting is on and this
 * logger's session is the lightweight backend's app session. In every other case it defers to the
 * default frontend logger. In unit test mode it logs warnings instead of errors.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rdclient.protocol.DefaultFrontendProtocolExceptionLogger

/**
 * Adds [prefix] to all lightweight backend exceptions.
 */
class RiderLightweightBackendProtocolExceptionLogger(val session: ClientAppSession) : DefaultFrontendProtocolExceptionLogger() {
  companion object {
    private const val prefix = "[LightweightBackend]"
  }

  override fun logException(
    logger: Logger,
    logMessage: String,
    backendException: Throwable,
    vararg attachments: Attachment) {
    if (isLightweightBackendEnabled && session.isLightweightBackendAppSession()) {
      // Under unit tests the exception goes to warn, which drops any attachments.
      val shouldBeLoggedAsWarning = ApplicationManager.getApplication().isUnitTestMode
      if (attachments.isEmpty()) {
        val fullMessage = "$prefix $logMessage"
        if (shouldBeLoggedAsWarning) logger.warn(fullMessage, backendException) else logger.error(fullMessage, backendException)
      } else {
        // With attachments present, the backend exception's own message is preferred and
        // logMessage is used only when it is null; a message "Timeout" yields
        // "[LightweightBackend] Timeout".
        val message = backendException.message ?: logMessage
        val fullMessage = "$prefix $message"
        if (shouldBeLoggedAsWarning) logger.warn(fullMessage, backendException) else logger.error(fullMessage, backendException, *attachments)
      }
    } else {
      // A disabled setting or a regular backend session gets the unchanged default behavior.
      super.logException(logger, logMessage, backendException, *attachments)
    }
  }
}
