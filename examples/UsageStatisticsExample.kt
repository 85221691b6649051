/*
 * Relays statistics log messages from the project's backend to two tool windows, FUS and MLSE, and
 * prints what each window collected. The first batch also includes an "unknown" recorder name, and
 * FUS is closed before the second batch.
 */
package examples

import com.intellij.internal.statistic.extensibility.StatisticsEventLogToolWindow
import com.intellij.openapi.application.impl.ApplicationImpl
import com.jetbrains.rd.ide.model.StatisticsEventLogMessage
import com.jetbrains.rider.protocol.StandInBackendProcess
import com.jetbrains.rider.protocol.getProtocolManager
import kotlin.system.exitProcess

/** Plays the host for the statistics log relay: the backend's messages reach the tool window's subscribers. */
fun main() {
  val application = ApplicationImpl.start(unitTestMode = false)
  val project = application.openProject("Statistics")
  // single throws unless exactly one protocol host belongs to the project; !! throws if its
  // process has no full backend.
  val backend = getProtocolManager(application).protocolHosts.single { it.project.value == project }
    .let { (it.resharperProcess as StandInBackendProcess).full!! }

  val fus = StatisticsEventLogToolWindow(project, "FUS")
  val mlse = StatisticsEventLogToolWindow(project, "MLSE")
  backend.sendStatisticsMessages(
    StatisticsEventLogMessage("FUS", "{\"event\":\"project.opened\"}"),
    StatisticsEventLogMessage("MLSE", "{\"event\":\"completion.ranked\"}"),
    StatisticsEventLogMessage("unknown", "{\"event\":\"dropped\"}"))
  // The 300 ms sleeps give the messages time to arrive before FUS closes and before the windows
  // are read.
  Thread.sleep(300)
  fus.close()
  backend.sendStatisticsMessages(
    StatisticsEventLogMessage("FUS", "{\"event\":\"after.unsubscribe\"}"),
    StatisticsEventLogMessage("MLSE", "{\"event\":\"completion.finished\"}"))
  Thread.sleep(300)

  println("FUS subscriber received: ${fus.messages}")
  println("MLSE subscriber received: ${mlse.messages}")
  application.dispose()
  exitProcess(0)
}
