package com.intellij.rider.rdclient.dotnet.usageStatistics

import com.intellij.codeWithMe.ClientId
import com.intellij.internal.statistic.extensibility.StatisticsEventLogToolWindowEPLogProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.statisticsEventLogToolWindowLogMessageModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.protocol.protocol

@Suppress("UnstableApiUsage")
class RiderStatisticsEventLogToolWindowEPLogProvider : StatisticsEventLogToolWindowEPLogProvider {
  /**
   * A recorder id may hold several callbacks; the map is concurrent.
   */
  private val subscribers = MultiMap.createConcurrent<String, (String) -> Unit>()

  /** The projects initialized and still open, and the lifetime of the one advise that they share. */
  private val projects = HashSet<Project>()
  private var relay: LifetimeDefinition? = null

  override fun init(project: Project) {
    val service = ApplicationManager.getApplication().getService(RdStatisticsEventLogService::class.java)
                  ?: throw RuntimeException("Cannot find service ${RdStatisticsEventLogService::class.java.name} (classloader=${RdStatisticsEventLogService::class.java.classLoader}, client=${ClientId.currentOrNull})")
    // Advised before initialize is sent so early messages are not lost. The signal and the
    // subscribers are app-wide, so one advise serves every project, and it ends with the last one.
    synchronized(projects) {
      if (projects.add(project) && projects.size == 1)
        relay = LifetimeDefinition().also { service.logStatisticsMessage.advise(it) { message -> notifySubscribers(message.recorderId, message.message) } }
    }
    project.lifetime.onTermination { synchronized(projects) { if (projects.remove(project) && projects.isEmpty()) relay?.terminate() } }
    project.lifetime.launch {
      project.protocol.statisticsEventLogToolWindowLogMessageModel.initialize.startSuspending(Unit)
    }
  }

  override fun subscribe(recorderId: String, function: (String) -> Unit) {
    subscribers.putValue(recorderId, function)
  }

  override fun unsubscribe(recorderId: String) {
    // Removes every callback for this recorder id, not a single one.
    subscribers.remove(recorderId)
  }

  fun notifySubscribers(recorderId: String, message: String) {
    // An unknown recorder id yields no callbacks, so the message is dropped.
    subscribers[recorderId].forEach { it(message) }
  }
}
