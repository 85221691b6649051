/*
 * Checks how lightweight backends start, stop and are replaced as the registry flag, projects and
 * processes change. Each test starts its own application. setFlag fetches the manager service
 * first so its registry listener sees the change. The Project helpers read readiness, pid and
 * protocol host through the project's frontend session. The cases cover the early backend with no
 * project, a repeated initialize, a backend left over from a flag-off launch, per-project
 * backends, release on close, restart after a kill, and retry counters tied to the flag.
 */
package lightweightBackend

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.rider.lightweightBackend.LightweightBackendRetryCountHolder
import com.intellij.rider.lightweightBackend.RiderLightweightBackendHost
import com.intellij.rider.lightweightBackend.RiderLightweightBackendLauncher
import com.intellij.rider.lightweightBackend.RiderLightweightBackendManager
import com.intellij.rider.lightweightBackend.lightweightBackendRegistrySetting
import com.intellij.rider.lightweightBackend.lightweightProtocolManager
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdVirtualSolution
import com.jetbrains.rd.ide.model.RiderLightweightBackendSolutionExtension
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getFrontendProjectSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class LightweightBackendTest {
  private val application = ApplicationImpl.start()
  private val host = RiderLightweightBackendHost.getInstance()
  /**
   * Both are getters, so each read inside an await lambda sees the current manager and count.
   */
  private val manager get() = application.lightweightProtocolManager
  private val running get() = manager.numberOfRunningLightweightBackends()

  private fun setFlag(on: Boolean) {
    application.service<RiderLightweightBackendManager>() // the registry listener is in place once the manager is up
    lightweightBackendRegistrySetting.setValue(on)
  }

  private fun Project.session() = getFrontendProjectSession(this).appSession
  private fun Project.isReady() = host.isLightweightBackendReady(session())
  private fun Project.pid() = host.getLightweightBackendPid(session())
  /**
   * single throws when no host or several hosts belong to the project; inside await that counts as
   * false.
   */
  private fun Project.lightweightHost() = manager.protocolHosts.single { it.project.value == this }

  @Test
  fun `the registry flag starts and stops the lightweight backends`() {
    setFlag(true)
    // The early backend is the one host whose project value is null.
    await("an early backend without a project starts") { running == 1 && manager.protocolHosts.single().project.value == null }
    val launched = manager
    val early = manager.protocolHosts.single()
    setFlag(false)
    // Checked right after the flag goes off, with no await, so the stop must already have
    // happened.
    assertEquals(0, running)
    assertFalse(early.lifetime.isAlive)

    setFlag(true)
    await("a new early backend starts on the same manager") { running == 1 && manager.protocolHosts.single() != early }
    assertSame(launched, manager)
  }

  @Test
  fun `a second initialize only warns, and backends left running are shut down on enabling`() {
    setFlag(true)
    await("the starter has initialized the host") { running == 1 }
    val err = System.err
    val captured = ByteArrayOutputStream()
    // stderr is captured with autoflush and restored in finally, so a throw from initialize cannot
    // leave it redirected.
    System.setErr(PrintStream(captured, true))
    try {
      host.initialize()
    } finally {
      System.setErr(err)
    }
    assertTrue(captured.toString().contains("already initialized"))

    setFlag(false)
    // With the flag off the manager makes a plain host, which the launcher refuses but leaves running.
    val session = application.openProject("Left").session()
    // runCatching swallows the launcher's refusal; only the host it leaves behind is checked.
    runCatching { RiderLightweightBackendLauncher.getInstance().createLightweightBackend(Lifetime.Eternal, session) }
    val leftOver = manager.protocolHosts.single()
    setFlag(true)
    await("the left-over backend is replaced by an early one") { running == 1 && manager.protocolHosts.single() != leftOver }
    assertFalse(leftOver.lifetime.isAlive)
  }

  @Test
  fun `each open project keeps its own lightweight backend while the flag is on`() {
    setFlag(true)
    await("the early backend starts") { running == 1 }
    val early = manager.protocolHosts.single()
    // Puts a solution with an unrelated project id under key 0, so the asserts below can show it
    // is dropped once Alpha takes over the early backend.
    early.protocol.solutionModel.solutions[0] = Solution(RdProjectId("stray"), RdOpenSolution(RdVirtualSolution("", emptyList()), true), emptyList())
    val alpha = application.openProject("Alpha")
    await("Alpha's backend is ready") { alpha.isReady() }
    assertSame(early, alpha.lightweightHost(), "the free early backend is reused")
    val solution = early.protocol.solutionModel.solutions.values.single()
    assertEquals(alpha.getRdProjectId(), solution.projectId, "the stray solution is removed")
    assertTrue(solution.openSolution.description is RdVirtualSolution)
    val extension = solution.solutionExtensions.single() as RiderLightweightBackendSolutionExtension
    assertEquals("/projects/Alpha", extension.fullBackendSolutionDirectory.valueOrNull?.path)
    assertEquals("/projects/Alpha/Alpha.sln", extension.fullBackendSolutionFileLocation.valueOrNull?.path)

    val beta = application.openProject("Beta")
    await("Beta gets a backend of its own") { beta.isReady() && running == 2 }
    val betaHost = beta.lightweightHost()
    application.closeProject(beta)
    assertFalse(betaHost.lifetime.isAlive, "a closed project's backend is released")

    // The pid is taken before the kill so the await can tell the replacement from the killed
    // backend.
    val killed = alpha.pid()
    alpha.lightweightHost().resharperProcess!!.kill()
    await("a killed backend is replaced") { alpha.isReady() && alpha.pid() != killed }
    // Beta was closed above, so only Alpha's replacement is running.
    assertEquals(1, running, "the closed project's backend is not restarted")

    assertNotNull(LightweightBackendRetryCountHolder.getRetryCountHolder(alpha))
    setFlag(false)
    assertNull(LightweightBackendRetryCountHolder.getRetryCountHolder(alpha), "retry counters live for the enabled period")
    assertFalse(alpha.isReady())
  }
}
