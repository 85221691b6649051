// Stand-in of the IDE platform's statistics event log tool window: it initializes each registered log
// provider once per project and subscribes to it for its recorder id.
package com.intellij.internal.statistic.extensibility

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.util.concurrent.CopyOnWriteArrayList

interface StatisticsEventLogToolWindowEPLogProvider {
  fun init(project: Project)
  fun subscribe(recorderId: String, function: (String) -> Unit)
  fun unsubscribe(recorderId: String)

  companion object {
    val EP_NAME = ExtensionPointName<StatisticsEventLogToolWindowEPLogProvider>("com.intellij.statistics.eventLogToolWindowLogProvider")
  }
}

/**
 * Unlike the platform's tool window, which is a Swing panel that shows the log, this one has no
 * component and only appends what providers send to messages.
 */
class StatisticsEventLogToolWindow(project: Project, val recorderId: String) {
  val messages = CopyOnWriteArrayList<String>()
  private val providers = StatisticsEventLogToolWindowEPLogProvider.EP_NAME.extensionList

  init {
    val initialized = synchronized(project) {
      project.getUserData(initializedKey) ?: HashSet<StatisticsEventLogToolWindowEPLogProvider>().also { project.putUserData(initializedKey, it) }
    }
    for (provider in providers) {
      if (synchronized(initialized) { initialized.add(provider) }) provider.init(project)
      provider.subscribe(recorderId) { messages.add(it) }
    }
  }

  fun close() = providers.forEach { it.unsubscribe(recorderId) }

  private companion object {
    val initializedKey = Key<MutableSet<StatisticsEventLogToolWindowEPLogProvider>>("StatisticsLogProvidersInitialized")
  }
}
