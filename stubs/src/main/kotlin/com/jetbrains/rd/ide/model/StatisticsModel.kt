// Stand-in of the protocol's generated statistics log model.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.getOrCreateExtension
import com.jetbrains.rd.framework.impl.RdCall

data class StatisticsEventLogMessage(val recorderId: String, val message: String)

class StatisticsEventLogToolWindowLogMessageModel : RdExtBase() {
  /** Called by the frontend; the backend answers and then sends its messages. */
  val initialize = RdCall<Unit, Unit>()
  /** Called by the backend for each message; the frontend answers. */
  val logStatisticsMessage = RdCall<StatisticsEventLogMessage, Unit>()
}

val IProtocol.statisticsEventLogToolWindowLogMessageModel: StatisticsEventLogToolWindowLogMessageModel
  get() = getOrCreateExtension { StatisticsEventLogToolWindowLogMessageModel() }
