// Stand-in of the .NET frontend: the session's logger of exceptions a backend reports over the protocol, and
// the host's listener of each protocol's logger model that hands those exceptions to it.
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

open class DefaultFrontendProtocolExceptionLogger {
  open fun logException(logger: Logger, logMessage: String, backendException: Throwable, vararg attachments: Attachment) {
    logger.error(logMessage, backendException, *attachments)
  }
}

/** Logs each exception the backend reports through the exception logger of the protocol's session. */
class BackendLoggerModelListener : RootExtListener<LoggerModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: LoggerModel) {
    model.exceptionReported.advise(lifetime) {
      session.getService(DefaultFrontendProtocolExceptionLogger::class.java)!!
        .logException(Logger.getInstance(it.category), it.message, it.exception, *it.attachments.toTypedArray())
    }
  }
}
