/*
 * Tags backend exceptions for lightweight sessions with a "[LightweightBackend]" prefix and logs
 * them itself; in every other case it defers to the default frontend logger.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rdclient.protocol.DefaultFrontendProtocolExceptionLogger

class RiderLightweightBackendProtocolExceptionLogger(
  val session: ClientAppSession
) : DefaultFrontendProtocolExceptionLogger() {

  companion object {
    private const val prefix = "[LightweightBackend]"
  }

  override fun logException(logger: Logger, logMessage: String, backendException: Throwable, vararg attachments: Attachment) {
    if (isLightweightBackendEnabled && session is RiderLightweightBackendClientAppSession) {
      // In unit-test mode the message is logged as a warning instead of an error.
      val warn = ApplicationManager.getApplication().isUnitTestMode
      if (attachments.isEmpty()) {
        val message = "$prefix $logMessage"
        if (warn) logger.warn(message, backendException) else logger.error(message, backendException)
      }
      else {
        // Prefers the exception's own message: logMessage "call failed" with exception message
        // "boom" gives "[LightweightBackend] boom". The warning path logs without the attachments.
        val message = backendException.message ?: logMessage
        val messagePrefixed = "$prefix $message"
        if (warn) logger.warn(messagePrefixed, backendException) else logger.error(messagePrefixed, backendException, *attachments)
      }
    }
    else
      super.logException(logger, logMessage, backendException, *attachments)
  }

}
