package usageStatistics

import com.intellij.internal.statistic.extensibility.StatisticsEventLogToolWindow
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.StatisticsEventLogMessage
import com.jetbrains.rider.protocol.FullBackendStandIn
import com.jetbrains.rider.protocol.StandInBackendProcess
import com.jetbrains.rider.protocol.getProtocolManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UsageStatisticsTest {
  private val application = ApplicationImpl.start()
  private val project = application.openProject("Statistics")

  /**
   * single throws unless exactly one protocol host has this project attached, and the !! throws
   * when that process has no full backend.
   */
  private fun backendOf(project: Project): FullBackendStandIn =
    getProtocolManager(application).protocolHosts.single { it.project.value == project }
      .let { (it.resharperProcess as StandInBackendProcess).full!! }

  private fun awaitSent(window: StatisticsEventLogToolWindow, count: Int) {
    val deadline = System.currentTimeMillis() + 5000
    // Polls every 10 ms for up to 5 seconds and returns quietly on timeout, leaving the assertions
    // that follow to report any shortfall.
    while (window.messages.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
  }

  @Test
  fun `backend messages reach the subscribers of their recorder id only`() {
    val fus = StatisticsEventLogToolWindow(project, "FUS")
    val mlse = StatisticsEventLogToolWindow(project, "MLSE")
    backendOf(project).sendStatisticsMessages(
      StatisticsEventLogMessage("FUS", "opened"), StatisticsEventLogMessage("unknown", "lost"),
      StatisticsEventLogMessage("MLSE", "ranked"), StatisticsEventLogMessage("FUS", "closed"))
    awaitSent(fus, 2)
    awaitSent(mlse, 1)
    assertEquals(listOf("opened", "closed"), fus.messages)
    assertEquals(listOf("ranked"), mlse.messages)
  }

  @Test
  fun `unsubscribe removes every callback of the recorder id`() {
    val first = StatisticsEventLogToolWindow(project, "FUS")
    val second = StatisticsEventLogToolWindow(project, "FUS")
    val other = StatisticsEventLogToolWindow(project, "MLSE")
    first.close()
    backendOf(project).sendStatisticsMessages(StatisticsEventLogMessage("FUS", "dropped"), StatisticsEventLogMessage("MLSE", "kept"))
    // Waits on the MLSE window because the FUS windows are expected to get nothing, so there is no
    // count to wait for on them.
    awaitSent(other, 1)
    assertEquals(listOf("kept"), other.messages)
    assertEquals(emptyList<String>(), first.messages + second.messages)
  }

  @Test
  fun `messages after the project closes reach nobody`() {
    val window = StatisticsEventLogToolWindow(project, "FUS")
    val backend = backendOf(project)
    backend.sendStatisticsMessages(StatisticsEventLogMessage("FUS", "before"))
    awaitSent(window, 1)
    application.closeProject(project)
    // runCatching keeps a send that fails after the close from ending the test; the sleep then
    // gives any stray delivery time to arrive.
    runCatching { backend.sendStatisticsMessages(StatisticsEventLogMessage("FUS", "after")) }
    Thread.sleep(200)
    assertEquals(listOf("before"), window.messages)
  }
}
