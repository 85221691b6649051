/*
 * Holds one application-wide signal that carries statistics log messages from protocol listeners
 * to the code that advises it.
 */
package com.intellij.rider.rdclient.dotnet.usageStatistics

import com.intellij.openapi.components.Service
import com.jetbrains.rd.ide.model.StatisticsEventLogMessage
import com.jetbrains.rd.util.reactive.Signal

@Service(Service.Level.APP)
class RdStatisticsEventLogService () {
    val logStatisticsMessage = Signal<StatisticsEventLogMessage>()
}
