// Stand-in of the IDE platform: thread assertions.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  fun assertEventDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the EDT only" }
  fun assertBackgroundThread() = check(!EventQueue.isDispatchThread()) { "Access from the EDT is not allowed" }
}
