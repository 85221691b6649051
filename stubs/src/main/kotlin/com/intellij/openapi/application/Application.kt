// Stand-in of the IDE platform: the application, its EDT dispatcher and the host's start-up. The AWT event
// thread serves as the EDT (it works headless).
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext

interface Application : ComponentManager {
  val isUnitTestMode: Boolean
  fun runWriteAction(action: Runnable)
  fun invokeLater(action: Runnable)
  fun isDispatchThread(): Boolean
}

object ApplicationManager {
  @Volatile internal var current: Application? = null
  fun getApplication(): Application = current ?: error("The application is not started")
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !EventQueue.isDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineDispatcher get() = EdtDispatcher

object PathManager {
  fun getConfigDir(): Path = Path.of(System.getProperty("java.io.tmpdir"), "host-config").also { Files.createDirectories(it) }
}
