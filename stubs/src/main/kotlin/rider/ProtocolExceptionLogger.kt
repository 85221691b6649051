// Stand-in of the .NET frontend: the session's logger of exceptions a backend reports over the protocol.
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger

open class DefaultFrontendProtocolExceptionLogger {
  open fun logException(logger: Logger, logMessage: String, backendException: Throwable, vararg attachments: Attachment) {
    logger.error(logMessage, backendException, *attachments)
  }
}
