// Stand-in of the protocol's generated model through which a backend's loggers report.
package com.jetbrains.ide.model.loggers

import com.intellij.openapi.diagnostic.Attachment
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.getOrCreateExtension
import com.jetbrains.rd.util.reactive.Signal

/** An exception one of the backend's loggers (named by [category]) logged with [message]. */
class RdReportedException(val category: String, val message: String, val exception: Throwable, val attachments: List<Attachment>)

class LoggerModel : RdExtBase() {
  /** Fired by the backend for each exception its loggers report. */
  val exceptionReported = Signal<RdReportedException>()
}

val IProtocol.loggerModel: LoggerModel
  get() = getOrCreateExtension { LoggerModel() }
