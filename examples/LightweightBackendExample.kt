/*
 * Drives one lightweight backend session from start to finish and prints what it sees at each
 * step. The application starts with the three retry limits set in the registry and two projects
 * open. The flag goes on only after the manager service exists, and readyPid then polls the host
 * until a project's backend is ready. Alpha's backend then gets an edited C# document, a caret, a
 * setting, typed keys and a backspace, and is killed and replaced. After Beta closes, it is sent
 * an unknown action three times.
 */
package examples

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.rider.lightweightBackend.LIGHTWEIGHT_BACKEND_CONTAINER_RESTART_RETRY_LIMIT_REGISTRY_SETTING
import com.intellij.rider.lightweightBackend.LIGHTWEIGHT_BACKEND_PROCESS_RESTART_RETRY_LIMIT_REGISTRY_SETTING
import com.intellij.rider.lightweightBackend.LIGHTWEIGHT_BACKEND_RD_MODELS_RETRY_LIMIT_REGISTRY_SETTING
import com.intellij.rider.lightweightBackend.LightweightBackendRetryCountHolder
import com.intellij.rider.lightweightBackend.RiderLightweightBackendHost
import com.intellij.rider.lightweightBackend.RiderLightweightBackendManager
import com.intellij.rider.lightweightBackend.lightweightBackendRegistrySetting
import com.intellij.rider.lightweightBackend.lightweightProtocolManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.lang.CSharpLanguage
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.services.EDITOR_BACKSPACE
import com.jetbrains.rider.protocol.StandInBackendProcess
import com.jetbrains.rider.settings.SettingsSynchronizer
import kotlin.system.exitProcess

/**
 * Plays the host for the lightweight backend: one per open project, mirroring its editors and settings, typing and running
 * editor actions, restarted when killed, reloaded step by step when it fails (low retry limits), gone with the flag.
 */
fun main() {
  val limits = listOf(LIGHTWEIGHT_BACKEND_RD_MODELS_RETRY_LIMIT_REGISTRY_SETTING, LIGHTWEIGHT_BACKEND_CONTAINER_RESTART_RETRY_LIMIT_REGISTRY_SETTING,
                      LIGHTWEIGHT_BACKEND_PROCESS_RESTART_RETRY_LIMIT_REGISTRY_SETTING)
  // associateWith pairs each of the three limit settings with "0", so every retry limit starts at
  // zero.
  val application = ApplicationImpl.start(unitTestMode = false, registry = limits.associateWith { "0" })
  val host = RiderLightweightBackendHost.getInstance()
  // Polls the host every 10 ms for up to 10 s and returns the first pid seen while the session is
  // ready and the pid differs from other, or null on timeout. With other left at null, pid !=
  // other also rejects a null pid, so a ready backend without a pid keeps the loop going.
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
  // The wait's result is dropped, so after a 10 s timeout report prints whatever state the host
  // holds then.
  listOf(alpha, beta).forEach { readyPid(it); report(it) }

  val session = getFrontendProjectSession(alpha).appSession
  // single throws unless exactly one protocol host belongs to Alpha, and the cast and !! throw if
  // its process is not a StandInBackendProcess or has no lightweight backend.
  val lightweight = (application.lightweightProtocolManager.protocolHosts.single { it.project.value == alpha }.resharperProcess as StandInBackendProcess).lightweightBackend!!
  val document = FileDocumentManager.getInstance().getDocument(LightVirtualFile("Program.cs", "class A {}", CSharpLanguage))!!
  val textControls = FrontendTextControlHost.getInstance(session)
  val editor = textControls.openEditor(alpha, document)
  // Worked through: inserting "public " at 0 gives "public class A {}" of 17 characters.
  // textLength - 1 is then 16, so " int x; " lands before the closing brace, giving "public class
  // A { int x; }". Offset 7 puts the caret just after "public ".
  invokeAndWaitIfNeeded {
    document.insertString(0, "public ")
    document.insertString(document.textLength - 1, " int x; ")
    editor.caretModel.moveToOffset(7)
  }
  val documentId = document.getDocumentId(session)!!
  // getValue throws if the backend holds no copy under this document id.
  val copy = lightweight.documents.getValue(documentId)
  println("Opened ${copy.path} in an editor of ${alpha.name}, edited it twice and moved the caret")
  println("  editor:              '${document.text}', ${host.getLightweightBackendDocumentVersion(session, alpha, documentId)}, caret ${editor.caretModel.offset}")
  println("  lightweight backend: '${copy.text}', ${copy.version}, caret ${lightweight.textControls.getValue(editor.getTextControlId()!!).caret?.carets?.single()?.offset}")
  session.service<SettingsSynchronizer>().setSettings(alpha, mapOf("IndentSize" to "2"))
  println("Set IndentSize=2 for ${alpha.name}: the lightweight backend has IndentSize=${lightweight.settings["IndentSize"]}")
  // handled is what typeKey or performEditorAction returned; the text and caret are read after the
  // call.
  fun show(what: String, handled: Boolean) =
    println("$what (run by the lightweight backend: $handled): '${document.text}', caret ${editor.caretModel.offset}")
  show("Typed 'x'", textControls.typeKey(editor, 'x'))
  show("Typed 'y'", textControls.typeKey(editor, 'y'))
  show("Ran $EDITOR_BACKSPACE", textControls.performEditorAction(editor, EDITOR_BACKSPACE))

  val killed = readyPid(alpha)
  application.lightweightProtocolManager.protocolHosts.single { it.project.value == alpha }.resharperProcess!!.kill()
  println("Killed ${alpha.name}'s lightweight backend (pid $killed)")
  // Passing the killed pid makes the wait end only once a replacement with a different pid is
  // ready.
  readyPid(alpha, other = killed)
  report(alpha)

  application.closeProject(beta)
  println("Closed ${beta.name}: running lightweight backends=${application.lightweightProtocolManager.numberOfRunningLightweightBackends()}")
  repeat(3) {
    readyPid(alpha)
    textControls.performEditorAction(editor, "EditorUnknownAction")
    // The holder is read only while the flag is still on; once it is off, the message reports the
    // running count instead.
    val counts = if (lightweightBackendRegistrySetting.asBoolean()) LightweightBackendRetryCountHolder.getRetryCountHolder(alpha) else null
    println("Ran an action the backend does not know: " + (counts?.run {
      "models reloaded $rdModelsRetryCounter, container reloaded $solutionContainerRetryCounter, process reloaded $processRetryCounter"
    } ?: "flag turned off, running lightweight backends=${application.lightweightProtocolManager.numberOfRunningLightweightBackends()}"))
  }
  application.dispose()
  exitProcess(0)
}
