/*
 * Routes statistics log messages from the protocol model into the signal of the app-level
 * RdStatisticsEventLogService. Once the model extension exists, each incoming message is fired on
 * that signal for whoever advises it.
 */
package com.intellij.rider.rdclient.dotnet.usageStatistics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.StatisticsEventLogToolWindowLogMessageModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime

class RdStatisticsEventLogListener() : RootExtListener<StatisticsEventLogToolWindowLogMessageModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: StatisticsEventLogToolWindowLogMessageModel) {
      // The service is looked up on every message rather than once at setup. If the service is
      // absent, the handler throws a RuntimeException naming its classloader and the current
      // client.
      model.logStatisticsMessage.set { message ->
        val service = ApplicationManager.getApplication().getService(RdStatisticsEventLogService::class.java)
                      ?: throw RuntimeException("Cannot find service ${RdStatisticsEventLogService::class.java.name} (classloader=${RdStatisticsEventLogService::class.java.classLoader}, client=${ClientId.currentOrNull})")
        service.logStatisticsMessage.fire(message)
      }
    }
}
