// Stand-in of the IDE platform: running an action on the EDT and waiting for its result.
package com.intellij.openapi.application

import java.awt.EventQueue
import java.lang.reflect.InvocationTargetException

/** Runs [action] on the EDT, at once when already there, and returns its result or throws what it threw. */
fun <T> invokeAndWaitIfNeeded(action: () -> T): T {
  if (EventQueue.isDispatchThread()) return action()
  var result: Result<T>? = null
  try {
    EventQueue.invokeAndWait { result = runCatching(action) }
  } catch (e: InvocationTargetException) {
    throw e.cause ?: e
  }
  return result!!.getOrThrow()
}
