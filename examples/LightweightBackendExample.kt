package examples

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.rider.lightweightBackend.RiderLightweightBackendHost
import com.intellij.rider.lightweightBackend.RiderLightweightBackendManager
import com.intellij.rider.lightweightBackend.lightweightBackendRegistrySetting
import com.intellij.rider.lightweightBackend.lightweightProtocolManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.protocol.StandInBackendProcess
import com.jetbrains.rider.settings.SettingsSynchronizer
import kotlin.system.exitProcess

/**
 * Plays the host for the lightweight backend: one per open project, mirroring its editors and settings, restarted when killed,
 * gone with the flag.
 */
fun main() {
  val application = ApplicationImpl.start(unitTestMode = false)
  val host = RiderLightweightBackendHost.getInstance()
  fun readyPid(project: Project, other: Long? = null): Long? {
    val session = getFrontendProjectSession(project).appSession
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      val pid = host.getLightweightBackendPid(session)
      if (host.isLightweightBackendReady(session) && pid != other) return pid
      Thread.sleep(10)
    }
    return null
  }
  fun report(project: Project) {
    val session = getFrontendProjectSession(project).appSession
    println("${project.name}: ready=${host.isLightweightBackendReady(session)}, pid=${host.getLightweightBackendPid(session)}")
  }

  val alpha = application.openProject("Alpha")
  val beta = application.openProject("Beta")
  application.service<RiderLightweightBackendManager>() // the flag's registry listener is in place once this service is up
  lightweightBackendRegistrySetting.setValue(true)
  println("Flag on")
  listOf(alpha, beta).forEach { readyPid(it); report(it) }

  val session = getFrontendProjectSession(alpha).appSession
  val lightweight = (application.lightweightProtocolManager.protocolHosts.single { it.project.value == alpha }.resharperProcess as StandInBackendProcess).lightweightBackend!!
  val document = FileDocumentManager.getInstance().getDocument(LightVirtualFile("Program.cs", "class A {}"))!!
  val editor = FrontendTextControlHost.getInstance(session).openEditor(alpha, document)
  invokeAndWaitIfNeeded {
    document.insertString(0, "public ")
    document.insertString(document.textLength - 1, " int x; ")
    editor.caretModel.moveToOffset(7)
  }
  val documentId = document.getDocumentId(session)!!
  val copy = lightweight.documents.getValue(documentId)
  println("Opened ${copy.path} in an editor of ${alpha.name}, edited it twice and moved the caret")
  println("  editor:              '${document.text}', ${host.getLightweightBackendDocumentVersion(session, alpha, documentId)}, caret ${editor.caretModel.offset}")
  println("  lightweight backend: '${copy.text}', ${copy.version}, caret ${lightweight.textControls.getValue(editor.getTextControlId()!!).caret?.carets?.single()?.offset}")
  session.service<SettingsSynchronizer>().setSettings(alpha, mapOf("IndentSize" to "2"))
  println("Set IndentSize=2 for ${alpha.name}: the lightweight backend has IndentSize=${lightweight.settings["IndentSize"]}")

  val killed = readyPid(alpha)
  application.lightweightProtocolManager.protocolHosts.single { it.project.value == alpha }.resharperProcess!!.kill()
  println("Killed ${alpha.name}'s lightweight backend (pid $killed)")
  readyPid(alpha, other = killed)
  report(alpha)

  application.closeProject(beta)
  println("Closed ${beta.name}: running lightweight backends=${application.lightweightProtocolManager.numberOfRunningLightweightBackends()}")
  lightweightBackendRegistrySetting.setValue(false)
  println("Flag off: running lightweight backends=${application.lightweightProtocolManager.numberOfRunningLightweightBackends()}")
  application.dispose()
  exitProcess(0)
}
