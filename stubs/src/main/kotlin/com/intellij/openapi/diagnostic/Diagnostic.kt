// Stand-in of the IDE platform: loggers that print. Warnings and errors always print; info and debug
// print when the system property `host.log` is `info` or `debug`.
package com.intellij.openapi.diagnostic

class Attachment(val path: String, val content: String)

open class Logger(val name: String) {
  open val isTraceEnabled: Boolean get() = level == "trace"
  open val isDebugEnabled: Boolean get() = level == "debug" || isTraceEnabled

  protected open fun print(kind: String, message: String, t: Throwable?) {
    System.err.println("[$kind] ${name.substringAfterLast('.')}: $message" + (t?.let { " ($it)" } ?: ""))
  }

  open fun trace(message: String) { if (isTraceEnabled) print("TRACE", message, null) }
  open fun debug(message: String, t: Throwable? = null) { if (isDebugEnabled) print("DEBUG", message, t) }
  open fun info(message: String, t: Throwable? = null) { if (level != null) print("INFO", message, t) }
  open fun warn(message: String, t: Throwable? = null) = print("WARN", message, t)
  open fun warn(t: Throwable) = print("WARN", t.message ?: "", t)
  open fun error(message: String, t: Throwable? = null, vararg attachments: Attachment) =
    print("ERROR", message + attachments.joinToString("") { " [attachment ${it.path}]" }, t)
  open fun error(message: String) = error(message, null)
  open fun error(t: Throwable) = print("ERROR", t.message ?: "", t)

  companion object {
    private val level: String? get() = System.getProperty("host.log")
    fun getInstance(clazz: Class<*>): Logger = Logger(clazz.name)
    fun getInstance(name: String): Logger = Logger(name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("UnusedReceiverParameter")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun Logger.trace(message: () -> String) {
  if (isTraceEnabled) trace(message())
}

/** The value, or null with the failure logged; a cancellation is not a failure and goes on. */
fun <T> Result<T>.getOrLogException(logger: Logger): T? =
  onFailure { if (it is java.util.concurrent.CancellationException) throw it else logger.error(it) }.getOrNull()
