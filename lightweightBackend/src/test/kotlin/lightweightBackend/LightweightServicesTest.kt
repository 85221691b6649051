/*
 * Tests the lightweight backend services of an application started by ApplicationImpl.start: how
 * exceptions a backend reports are logged, that the statistics model is answered only on the full
 * protocol, and how the launcher creates, reuses, attaches, counts and shuts down lightweight
 * backends. Every test calls start first, which replaces the application field. The manager getter
 * reads the protocol manager of whichever application is current. Log checks redirect System.err
 * through logOf, and waits go through await with a described condition.
 */
package lightweightBackend

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.project.Project
import com.intellij.rider.lightweightBackend.LIGHTWEIGHT_BACKEND_REGISTRY_SETTING
import com.intellij.rider.lightweightBackend.RiderLightweightBackendHost
import com.intellij.rider.lightweightBackend.RiderLightweightBackendLauncher
import com.intellij.rider.lightweightBackend.RiderLightweightBackendManager
import com.intellij.rider.lightweightBackend.lightweightBackendRegistrySetting
import com.intellij.rider.lightweightBackend.lightweightProtocolManager
import com.jetbrains.rd.ide.model.StatisticsEventLogMessage
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.ide.model.statisticsEventLogToolWindowLogMessageModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.StandInBackendProcess
import com.jetbrains.rider.protocol.getProtocolManager
import com.jetbrains.rider.settings.SettingsSynchronizer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class LightweightServicesTest {
  /**
   * Set by start. Reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var application: ApplicationImpl
  /**
   * A getter rather than a stored value, so a second start (as in the second test) switches it to
   * the new application's manager.
   */
  private val manager get() = application.lightweightProtocolManager
  private val launcher get() = RiderLightweightBackendLauncher.getInstance()
  /**
   * One shared instance, so expected log lines can embed its toString, such as "($boom)".
   */
  private val boom = IllegalStateException("boom")
  /**
   * Where the attachment is kept, the log shows it as "[attachment caret.txt]".
   */
  private val attachment = Attachment("caret.txt", "offset 3")

  private fun start(unitTestMode: Boolean = true, flag: Boolean = true) {
    // With flag false the application starts with no registry entries at all, rather than with the
    // setting turned off.
    application = ApplicationImpl.start(unitTestMode, if (flag) mapOf(LIGHTWEIGHT_BACKEND_REGISTRY_SETTING to "true") else emptyMap())
  }

  private fun lightweightBackend(): StandInBackendProcess {
    // Waits until the manager has at least one host, then takes the first host's process. The cast
    // throws ClassCastException for any other process type.
    await("a lightweight backend runs") { manager.protocolHosts.isNotEmpty() }
    return manager.protocolHosts.first().resharperProcess as StandInBackendProcess
  }

  /**
   * single throws if the project has no full host or has more than one.
   */
  private fun fullHost(project: Project): ProtocolHostWithBackend =
    getProtocolManager(application).protocolHosts.single { it.project.value == project }

  /**
   * Readiness is checked for the app session behind the project's frontend session.
   */
  private fun awaitReady(project: Project) = await("${project.name}'s lightweight backend is ready") {
    RiderLightweightBackendHost.getInstance().isLightweightBackendReady(getFrontendProjectSession(project).appSession)
  }

  private fun logOf(block: () -> Unit): String {
    // The original stream is restored in finally, so a throwing block does not leave System.err
    // redirected for later tests.
    val err = System.err
    val captured = ByteArrayOutputStream()
    // Autoflush ensures everything printed has reached the buffer before toString is called.
    System.setErr(PrintStream(captured, true))
    try { block() } finally { System.setErr(err) }
    return captured.toString()
  }

  @Test
  fun `an exception a lightweight backend reports is logged with the lightweight prefix`() {
    start()
    val log = logOf { lightweightBackend().reportException("Typing", "Typing assist failed", boom) }
    // In unit-test mode the message is logged at WARN, with "[LightweightBackend]" after the
    // category.
    assertTrue(log.contains("[WARN] Typing: [LightweightBackend] Typing assist failed ($boom)"), log)
  }

  @Test
  fun `attachments, logging outside unit-test mode, and other sessions`() {
    start()
    val inTests = logOf { lightweightBackend().reportException("Typing", "Typing assist failed", boom, attachment) }
    // With an attachment in unit-test mode, the logged text is the exception's message "boom"
    // instead of the given message, and the attachment is dropped.
    assertTrue(inTests.contains("[WARN] Typing: [LightweightBackend] boom ($boom)"), "the exception's message, no attachments: $inTests")
    // A project opened on the full protocol manager. Its backend logs at ERROR, without the
    // prefix, and keeps the attachment.
    val full = fullHost(application.openProject("Full")).resharperProcess as StandInBackendProcess
    val fullSession = logOf { full.reportException("Typing", "Typing assist failed", boom, attachment) }
    assertTrue(fullSession.contains("[ERROR] Typing: Typing assist failed [attachment caret.txt] ($boom)"), fullSession)

    // Restarts outside unit-test mode. The manager getter now follows the new application.
    start(unitTestMode = false)
    val backend = lightweightBackend()
    val log = logOf {
      backend.reportException("Typing", "Typing assist failed", boom)
      backend.reportException("Typing", "Typing assist failed", boom, attachment)
      // An exception without a message. The check for this line matches only up to the attachment.
      backend.reportException("Typing", "Caret lost", IllegalStateException(), attachment)
    }
    // Outside unit-test mode all three reports log at ERROR. Only the one with an attachment swaps
    // in the exception's message.
    assertTrue(log.contains("[ERROR] Typing: [LightweightBackend] Typing assist failed ($boom)"), log)
    assertTrue(log.contains("[ERROR] Typing: [LightweightBackend] boom [attachment caret.txt] ($boom)"), log)
    assertTrue(log.contains("[ERROR] Typing: [LightweightBackend] Caret lost [attachment caret.txt]"), log)
  }

  @Test
  fun `on a lightweight protocol the statistics listener is not handed the statistics model`() {
    start()
    val message = StatisticsEventLogMessage("FUS", "typed")
    // Makes sure a lightweight host exists before the full host's model is synced.
    lightweightBackend()
    // Returns normally, because a frontend listener answers on the full protocol.
    fullHost(application.openProject("Stats")).protocol.statisticsEventLogToolWindowLogMessageModel.logStatisticsMessage.sync(message)
    // The lightweight backend has the model too, but no frontend listener answers it there (its logger
    // model is listened to: see the exception logging tests).
    val model = manager.protocolHosts.first().protocol.statisticsEventLogToolWindowLogMessageModel
    // sync fails with IllegalStateException because nothing answers on the lightweight protocol.
    assertThrows<IllegalStateException> { model.logStatisticsMessage.sync(message) }
  }

  @Test
  fun `the launcher creates, reuses, attaches, releases, counts and shuts down lightweight backends`() {
    start()
    val project = application.openProject("Alpha")
    // Once the project's own backend is ready, the host will not claim the free backend created
    // below.
    awaitReady(project)
    val session = getFrontendProjectSession(project)
    assertEquals(manager.protocolHosts, launcher.getLightweightBackends())
    // The only running backend is attached to the project, so none is free yet.
    assertNull(launcher.tryGetFreeLightweightBackend())

    // Created without a project, so it becomes the free backend.
    val free = launcher.createLightweightBackend(Lifetime.Eternal, session.appSession)
    assertSame(free, launcher.tryGetFreeLightweightBackend())
    val withSolution = launcher.createLightweightBackendWithSolution(Lifetime.Eternal, session)!!
    assertEquals(project, withSolution.project.value)
    // Three backends: the project's own, the free one and the one created with the solution.
    assertEquals(3, launcher.numberOfRunningLightweightBackends())
    // Releasing ends that backend's lifetime.
    launcher.releaseSolution(withSolution)
    assertFalse(withSolution.lifetime.isAlive)

    // The free backend is attached to the project instead of starting a new one.
    assertSame(free, launcher.createOrGetLightweightBackend(Lifetime.Eternal, session), "a free backend is reused")
    assertEquals(project, free.project.value)
    // Two backends: the project's own and the reused free one. The released backend no longer
    // counts.
    assertEquals(2, launcher.numberOfRunningLightweightBackends())
    application.closeProject(project) // else the host would restart the project's backend once it is shut down
    launcher.forceShutdownAllLightweightBackends()
    assertEquals(0, launcher.numberOfRunningLightweightBackends())
    assertFalse(free.lifetime.isAlive)
  }

  @Test
  fun `launcher-made backends get the settings of the project attached to them`() {
    start()
    val project = application.openProject("Alpha")
    awaitReady(project) // else the host could take the free backend for the project
    val session = getFrontendProjectSession(project)
    // The settings are stored before any backend is attached, so both attach paths below copy them
    // into the backend's settings model.
    session.appSession.service<SettingsSynchronizer>().setSettings(project, mapOf("TabSize" to "3", "IndentSize" to "2"))
    val free = launcher.createLightweightBackend(Lifetime.Eternal, session.appSession)
    launcher.initializeSolution(free, project)
    assertEquals(mapOf("TabSize" to "3", "IndentSize" to "2"), free.protocol.settingsModel.settings.toMap())
    val withSolution = launcher.createLightweightBackendWithSolution(Lifetime.Eternal, session)!!
    assertEquals(mapOf("TabSize" to "3", "IndentSize" to "2"), withSolution.protocol.settingsModel.settings.toMap())
  }

  @Test
  fun `the launcher's manager is the host's, refuses without the flag, and keeps a project once attached`() {
    start(flag = false)
    launcher.initializeLightweightProtocolManagerIfNeeded()
    val launched = manager
    launcher.initializeLightweightProtocolManagerIfNeeded()
    val alpha = application.openProject("Alpha")
    // With the flag off, the launcher returns null and starts nothing.
    assertNull(launcher.createLightweightBackendWithSolution(Lifetime.Eternal, getFrontendProjectSession(alpha)))
    assertEquals(0, launcher.numberOfRunningLightweightBackends())

    // Requests the manager service before the setting turns on; the test then waits for alpha's
    // backend to be ready.
    application.service<RiderLightweightBackendManager>()
    lightweightBackendRegistrySetting.setValue(true)
    awaitReady(alpha)
    assertSame(launched, manager, "the host runs its backends on the manager the launcher made")
    val created = launcher.createOrGetLightweightBackend(Lifetime.Eternal, getFrontendProjectSession(alpha))
    // Two backends: alpha's own, which is not free, and the newly created one.
    assertEquals(2, launcher.numberOfRunningLightweightBackends(), "no free backend: a new one")
    // Attaching Beta to a backend that already has alpha leaves alpha attached.
    launcher.initializeSolution(created, application.openProject("Beta"))
    assertEquals(alpha, created.project.value)
  }
}
