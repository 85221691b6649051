/*
 * Checks what the frontend mirrors into a project's lightweight backend: documents, editor text
 * controls with caret and scrolling, project settings, and the settings test calls. Each test
 * starts an application with one project, Alpha, and calls ready(). That turns the flag on, waits
 * until the host reports the session ready, and fetches the backend object on the EDT. Edits run
 * through edt, and the asserts right after them read the backend's copy without waiting.
 */
package lightweightBackend

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.rider.lightweightBackend.RiderLightweightBackendHost
import com.intellij.rider.lightweightBackend.RiderLightweightBackendManager
import com.intellij.rider.lightweightBackend.lightweightBackendRegistrySetting
import com.intellij.rider.lightweightBackend.lightweightProtocolManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.ScrollingKind
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.riderLightweightBackendModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.document.sandboxDocumentKey
import com.jetbrains.rider.model.RdTestSettingsEntry
import com.jetbrains.rider.protocol.LightweightBackendStandIn
import com.jetbrains.rider.protocol.StandInBackendProcess
import com.jetbrains.rider.protocol.protocol
import com.jetbrains.rider.settings.RiderSettingsTestMaintenanceController
import com.jetbrains.rider.settings.SettingsSynchronizer
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class LightweightMirroringTest {
  private val application = ApplicationImpl.start()
  private val host = RiderLightweightBackendHost.getInstance()
  private val project = application.openProject("Alpha")
  private val session = getFrontendProjectSession(project).appSession
  private val textControls = FrontendTextControlHost.getInstance(session)

  private fun setFlag(on: Boolean) {
    application.service<RiderLightweightBackendManager>()
    lightweightBackendRegistrySetting.setValue(on)
  }

  /**
   * Looks the backend up afresh on each call, so after a kill it returns the replacement. single,
   * the cast and !! throw until exactly one host with a lightweight backend belongs to the
   * project, which await treats as false.
   */
  private fun lightweight(): LightweightBackendStandIn =
    (application.lightweightProtocolManager.protocolHosts.single { it.project.value == project }.resharperProcess as StandInBackendProcess).lightweightBackend!!

  /** The project's lightweight backend once ready, and once the EDT has initialized its models. */
  private fun ready(): LightweightBackendStandIn {
    setFlag(true)
    await("the lightweight backend is ready") { host.isLightweightBackendReady(session) }
    return edt { lightweight() }
  }

  /**
   * The asserts below expect the default name to give the copy the path "/A.cs".
   */
  private fun document(text: String, name: String = "A.cs") = FileDocumentManager.getInstance().getDocument(LightVirtualFile(name, text))!!
  private fun Document.id() = getDocumentId(session)!!
  private fun caretOf(backend: LightweightBackendStandIn, id: TextControlId) = backend.textControls.getValue(id).caret!!.carets.single()

  @Test
  fun `documents are mirrored from one reset on, edit by edit, until they or the solution end`() {
    val document = document("class A {}")
    val editor = textControls.openEditor(project, document)
    edt { document.insertString(0, "public "); editor.caretModel.moveToOffset(3) } // not ready yet: nothing is sent
    val backend = ready()
    val id = document.id()
    val copy = backend.documents.getValue(id)
    assertEquals("/A.cs", copy.path)
    assertEquals("public class A {}" to RdDocumentVersion(1, 0), copy.text to copy.version, "the open editor's document starts with one reset")
    // The caret moved before the backend was ready still shows up as 3, so the first snapshot
    // carries the editor's current state, as the reset carries the current text.
    assertEquals(3, caretOf(backend, editor.getTextControlId()!!).offset)

    // Worked through: "public class A {}" has 17 characters, so inserting at 16 gives "public
    // class A { int x; }". Deleting 0 to 7 then removes "public ", leaving "class A { int x; }".
    // The two edits move the version from (1, 0) to (3, 0).
    edt { document.insertString(16, " int x; "); document.deleteString(0, 7) }
    assertEquals(document.text to RdDocumentVersion(3, 0), copy.text to copy.version)
    assertEquals(copy.version, host.getLightweightBackendDocumentVersion(session, project, id))
    assertTrue(copy.refused.isEmpty())

    val closing = LifetimeDefinition()
    val other = document("B", "B.cs")
    // openDocument ties the copy to the closing lifetime rather than to an editor, so ending that
    // lifetime must remove the copy.
    val otherId = textControls.openDocument(other, closing).documentId
    assertEquals("B", backend.documents.getValue(otherId).text, "a document opened without an editor")
    closing.terminate()
    assertNull(backend.documents[otherId])

    // The model is taken before the kill, since afterwards lightweight() returns a different
    // backend.
    val model = backend.host.protocol.solutionModel.solutions.values.single().riderLightweightBackendModel
    backend.process.kill()
    await("the ended solution's document models are removed") { model.documents.isEmpty() }
    await("the next backend mirrors the open document") { lightweight() !== backend && lightweight().documents[id]?.text == document.text }
  }

  @Test
  fun `an editor's text control follows the full backend's model and gets its caret and scrolling`() {
    val backend = ready()
    val closing = LifetimeDefinition()
    val editor = textControls.openEditor(project, document("class A { }"), closing)
    val id = editor.getTextControlId()!!
    val mirror = backend.textControls.getValue(id)
    assertEquals(0, caretOf(backend, id).offset, "the initial caret snapshot")
    val full = editor.getEditorSynchronizer(session)!!.editorModel
    // The three values are set on the full backend's editor model and read from the mirror right
    // away.
    full.tabSize.set(2); full.useTab.set(true); full.visibleChangedFromFrontend.set(true)
    assertEquals(listOf(2, true, true), listOf(mirror.model.tabSize.value, mirror.model.useTab.value, mirror.model.visibleChangedFromFrontend.value))

    edt {
      // Caret at 6 with a selection from 6 to 7, then scrolled to the caret centred; the snapshot
      // and ScrollingInfo below expect exactly these numbers.
      editor.caretModel.moveToOffset(6)
      editor.caretModel.currentCaret.setSelection(6, 7)
      editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
    }
    val caret = caretOf(backend, id)
    assertEquals(listOf(6, 6, 7), listOf(caret.offset, caret.selectionStart, caret.selectionEnd))
    assertEquals(mirror.caret!!.primaryCaretId, caret.id)
    assertEquals(ScrollingInfo(6, ScrollingKind.Center), mirror.scrolling)

    closing.terminate()
    assertNull(backend.textControls[id])
    // After the closing lifetime ends, the mirror keeps tabSize 2 while the full model moves to 8.
    full.tabSize.set(8)
    assertEquals(2, mirror.model.tabSize.value, "values follow only while both models live")
  }

  @Test
  fun `the project's settings are restored into each lightweight backend and follow its updates`() {
    val settings = session.service<SettingsSynchronizer>()
    // Set before the flag is on, so the backend can only get it by restoring at initialization.
    settings.setSettings(project, mapOf("IndentSize" to "2"))
    val backend = ready()
    assertEquals(mapOf("IndentSize" to "2"), backend.settings.toMap(), "restored on initialization")
    settings.setSettings(project, mapOf("IndentSize" to "4", "UseTabs" to "true"))
    assertEquals(mapOf("IndentSize" to "4", "UseTabs" to "true"), backend.settings.toMap())
    backend.process.kill()
    // The killed backend object still holds its last map, so the replacement must match IndentSize
    // 4 and UseTabs true.
    await("restored on reinitialization") { lightweight() !== backend && lightweight().settings.toMap() == backend.settings.toMap() }
  }

  @Test
  fun `settings test calls reach the lightweight backend only while it is ready`(): Unit = runBlocking {
    val backend = ready()
    val controller = session.service<RiderSettingsTestMaintenanceController>()
    controller.setSettings(listOf(RdTestSettingsEntry("IndentSize", "3")))
    assertEquals("3", backend.settings["IndentSize"])
    controller.resetSettingsLayer(false)
    // Resetting the layer with false drops the IndentSize set just before.
    assertNull(backend.settings["IndentSize"])
    controller.setSettingsSuspending(listOf(RdTestSettingsEntry("UseTabs", "true")))
    assertEquals("true", backend.settings["UseTabs"])
    controller.resetAllSettingsSuspending()
    assertTrue(backend.settings.isEmpty())
    controller.setSettings(listOf(RdTestSettingsEntry("UseTabs", "true")))
    controller.resetAllSettings()
    assertTrue(backend.settings.isEmpty())

    setFlag(false)
    // With the flag off, getLightweightBackendTestModel returns null and the helper returns early,
    // so only the full backend's settings model gets IndentSize 5.
    controller.setSettings(listOf(RdTestSettingsEntry("IndentSize", "5")))
    assertEquals("5", project.protocol.settingsModel.settings["IndentSize"])
    assertTrue(backend.settings.isEmpty(), "a backend that is not ready gets nothing")
  }

  @Test
  fun `sandbox documents, second creations and other synchronizers are not mirrored again`() {
    val backend = ready()
    // The sandboxDocumentKey user data marks the document, and neither its copy nor its editor's
    // text control may appear.
    val sandbox = document("scratch").apply { putUserData(sandboxDocumentKey, true) }
    val sandboxEditor = textControls.openEditor(project, sandbox)
    assertNull(backend.documents[sandbox.id()])
    assertNull(backend.textControls[sandboxEditor.getTextControlId()])

    val shared = document("shared")
    // Two editors on one document: the version (1, 0) shows a single reset, and both text controls
    // point at the same document id.
    val editors = List(2) { textControls.openEditor(project, shared) }
    assertEquals(RdDocumentVersion(1, 0), backend.documents.getValue(shared.id()).version, "one reset for two editors")
    editors.forEach { assertEquals(shared.id(), backend.textControls.getValue(it.getTextControlId()!!).model.documentId) }

    val plain = document("plain")
    // A DocumentSynchronizer subclass made here, reporting initialDocVersion, handles the document
    // instead of the usual one, and its document is not mirrored.
    textControls.openDocument(plain) { id, lifetime -> object : DocumentSynchronizer(session, plain, id, lifetime) { override val version: Any = initialDocVersion } }
    assertNull(backend.documents[plain.id()])
  }

  @Test
  fun `editor changes are not sent while a result is applied, other kinds only warned about`() {
    val backend = ready()
    val editor = textControls.openEditor(project, document("abc"))
    val id = editor.getTextControlId()!!
    edt {
      // The flag is set around the edit and the caret move and reset in finally, even if an edit
      // throws; the backend then still has "abc" with the caret at 0.
      host.applyingLightweightBackendResult = true
      try { editor.document.insertString(3, "d"); editor.caretModel.moveToOffset(4) } finally { host.applyingLightweightBackendResult = false }
    }
    assertEquals("abc" to 0, backend.documents.getValue(editor.document.id()).text to caretOf(backend, id).offset)

    val err = System.err
    val captured = ByteArrayOutputStream().also { System.setErr(PrintStream(it, true)) }
    // An RdEditorChange of no known kind is passed to the editor's synchronizer, with stderr
    // captured so the warning can be checked.
    try { edt { editor.getEditorSynchronizer(session)!!.changed(object : RdEditorChange { override val editorId = id }) } } finally { System.setErr(err) }
    assertTrue(captured.toString().contains("Not supported"))
  }
}
