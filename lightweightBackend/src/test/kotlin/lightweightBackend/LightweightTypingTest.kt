/*
 * Tests how typed keys and editor actions in a frontend editor are sent to the project's
 * lightweight backend, and how the backend's result is applied to that editor. start sets the
 * flag, opens project "Alpha" and waits until its backend is ready. Helpers then find that backend
 * through the lightweight protocol manager and read its copies of documents and text controls. The
 * tests cover accepted requests and refused ones, where typeKey returns false and the host inserts
 * the key itself. They also cover a single retry on reloaded models after a failure or exception,
 * cancellation when the backend dies mid-request, and escalation from model reloads to container
 * reloads to process restarts until the flag turns off. Retry counts are read per project from
 * LightweightBackendRetryCountHolder.
 */
package lightweightBackend

import com.intellij.lang.Language
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.rider.lightweightBackend.LIGHTWEIGHT_BACKEND_CONTAINER_RESTART_RETRY_LIMIT_REGISTRY_SETTING
import com.intellij.rider.lightweightBackend.LIGHTWEIGHT_BACKEND_PROCESS_RESTART_RETRY_LIMIT_REGISTRY_SETTING
import com.intellij.rider.lightweightBackend.LIGHTWEIGHT_BACKEND_RD_MODELS_RETRY_LIMIT_REGISTRY_SETTING
import com.intellij.rider.lightweightBackend.LIGHTWEIGHT_BACKEND_REGISTRY_SETTING
import com.intellij.rider.lightweightBackend.LightweightBackendRetryCountHolder
import com.intellij.rider.lightweightBackend.RiderLightweightBackendHost
import com.intellij.rider.lightweightBackend.lightweightBackendRegistrySetting
import com.intellij.rider.lightweightBackend.lightweightProtocolManager
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.riderLightweightBackendModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.lang.CSharpLanguage
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.document.textControlIdKey
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.services.EDITOR_BACKSPACE
import com.jetbrains.rider.document.sandboxDocumentKey
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.LightweightBackendStandIn
import com.jetbrains.rider.protocol.StandInBackendProcess
import com.jetbrains.rider.protocol.backendPidKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch

/**
 * A language used to show that a request is refused when the protocol does not know the language.
 */
object PlainText : Language("PlainText")

class LightweightTypingTest {
  private lateinit var application: ApplicationImpl
  private lateinit var project: Project
  private val host get() = RiderLightweightBackendHost.getInstance()
  /**
   * Depends on project, so it can be used only after start.
   */
  private val session get() = getFrontendProjectSession(project).appSession
  private val textControls get() = FrontendTextControlHost.getInstance(session)

  /** The host started with the flag on (and [registry]), a project open and its lightweight backend ready. */
  private fun start(vararg registry: Pair<String, String>): LightweightBackendStandIn {
    // The caller's pairs come after the flag in mapOf, so a pair with the same key replaces the
    // flag entry.
    application = ApplicationImpl.start(registry = mapOf(LIGHTWEIGHT_BACKEND_REGISTRY_SETTING to "true", *registry))
    project = application.openProject("Alpha")
    return ready()
  }

  /**
   * Throws unless exactly one lightweight host belongs to the project. The !! throws if that
   * process has no lightweight backend.
   */
  private fun lightweight() =
    (application.lightweightProtocolManager.protocolHosts.single { it.project.value == project }.resharperProcess as StandInBackendProcess).lightweightBackend!!

  /** The project's lightweight backend, other than [old], once ready and its models initialized on the EDT. */
  private fun ready(old: LightweightBackendStandIn? = null): LightweightBackendStandIn {
    // The identity check against old makes the wait last until a replacement backend is ready
    // after a kill or restart. With old null, any ready backend passes.
    await("the lightweight backend is ready") { host.isLightweightBackendReady(session) && lightweight() !== old }
    // Reads the backend again on the EDT, after its models have been initialized there.
    return edt { lightweight() }
  }

  /**
   * The file is always named A.cs, so only the language argument decides the file's language. A
   * null language is allowed.
   */
  private fun editor(text: String, language: Language? = CSharpLanguage) =
    textControls.openEditor(project, FileDocumentManager.getInstance().getDocument(LightVirtualFile("A.cs", text, language))!!)

  /**
   * getValue throws NoSuchElementException if the backend holds no copy of the document.
   */
  private fun Editor.copy(backend: LightweightBackendStandIn) = backend.documents.getValue(document.getDocumentId(session)!!)
  /**
   * Pairs the text with the caret offset so a single assertion checks both.
   */
  private fun Editor.state() = document.text to caretModel.offset
  private fun Editor.moveTo(offset: Int) = edt { caretModel.moveToOffset(offset) }

  @Test
  fun `a typed key runs on the lightweight backend and its patch is applied to this editor`() {
    val backend = start()
    val editor = editor("\n".repeat(19) + "class A {}") as EditorImpl
    val other = textControls.openEditor(project, editor.document) as EditorImpl
    editor.moveTo(28)
    assertTrue(textControls.typeKey(editor, 'x'))
    // The x is inserted at 28 and the caret moves to 29.
    assertEquals("\n".repeat(19) + "class A {x}" to 29, editor.state())
    // lastScroll stays null, meaning no scroll was requested.
    assertNull(editor.scrollingModel.lastScroll, "the caret stays among the visible lines")

    assertTrue(textControls.typeKey(editor, '\n'))
    assertEquals("\n".repeat(19) + "class A {x\n}" to 30, editor.state())
    // A new line triggers a MAKE_VISIBLE scroll to the caret.
    assertEquals(LogicalPosition(20, 0) to ScrollType.MAKE_VISIBLE, editor.scrollingModel.lastScroll)
    // Another editor on the same document is not scrolled.
    assertNull(other.scrollingModel.lastScroll)
    val copy = editor.copy(backend)
    // After the two keys, the backend's copy holds the editor's text at version (1, 2).
    assertEquals(editor.document.text to RdDocumentVersion(1, 2), copy.text to copy.version, "the frontend sent nothing back")
    assertEquals(copy.version, host.getLightweightBackendDocumentVersion(session, project, editor.document.getDocumentId(session)!!))
    // The backend's text control also has its single caret at offset 30.
    assertEquals(30, backend.textControls.getValue(editor.getTextControlId()!!).caret!!.carets.single().offset)
  }

  @Test
  fun `an editor action runs on the lightweight backend under the backend's action id`() {
    val backend = start()
    val editor = editor("class AB {}")
    // Offset 8 is just after "B" in "class AB {}". Backspace removes it, leaving the caret at 7.
    editor.moveTo(8)
    assertTrue(textControls.performEditorAction(editor, EDITOR_BACKSPACE))
    assertEquals("class A {}" to 7, editor.state())
    assertEquals(RdDocumentVersion(1, 1), editor.copy(backend).version)
  }

  @Test
  fun `refused requests leave the editor to the host, which types the key itself`() {
    var backend = start()
    // Checks one refusal: typeKey returns false, the host inserts "x" at the caret itself, and no
    // backend copy has moved past backend version 0.
    fun refused(what: String, editor: Editor) {
      val (text, offset) = editor.state()
      assertFalse(textControls.typeKey(editor, 'x'), what)
      assertEquals(text.substring(0, offset) + "x" + text.substring(offset), editor.document.text, what)
      assertTrue(backend.documents.values.all { it.version.backendVersion == 0 }, "$what: the backend changed nothing")
    }
    refused("a language the protocol does not know", editor("a", PlainText))
    // A second caret at offset 1.
    refused("several carets", editor("ab").also { edt { it.caretModel.addCaret(1) } })
    val sandbox = FileDocumentManager.getInstance().getDocument(LightVirtualFile("B.cs", "b", CSharpLanguage))!!
    sandbox.putUserData(sandboxDocumentKey, true)
    // The sandbox key marks the document.
    refused("a sandbox document", textControls.openEditor(project, sandbox))
    val loose = FileDocumentManager.getInstance().getDocument(LightVirtualFile("C.cs", "c", CSharpLanguage))!!
    textControls.openDocument(loose)
    // An editor with a null project. Its text control id is set by hand.
    refused("no project", EditorImpl(loose, null).apply { putUserData(textControlIdKey, TextControlId("Loose")) })

    val editor = editor("class A {}")
    val session = application.lightweightProtocolManager.protocolHosts.single { it.project.value == project }.session
    val pid = session.getUserData(backendPidKey)
    // Clears the session's backend pid for one check, then puts it back.
    session.putUserData(backendPidKey, null)
    refused("no backend pid", editor)
    session.putUserData(backendPidKey, pid)
    // Kill and check run in one EDT block, so the request is made before any other EDT work can
    // run.
    edt {
      backend.process.kill()
      refused("not ready", editor)
    }
    // Waits for the replacement backend first, so the final refusal comes from the flag alone.
    backend = ready(backend)
    lightweightBackendRegistrySetting.setValue(false)
    refused("the flag off", editor)
  }

  @Test
  fun `a failure or an exception from the backend makes the executor reload the models once and retry`() {
    val backend = start()
    val editor = editor("class A {}")
    val id = editor.document.getDocumentId(session)!!
    // Changes only the backend's copy, inserting "// " at 0, so the copy no longer matches the
    // editor. The next key fails, the models reload, and the retry succeeds.
    editor.copy(backend).apply(RdDocumentChange(id, RdDocumentVersion(1, 1), RdDocumentVersion(1, 0), "", 0, "", "// ", false))
    assertTrue(textControls.typeKey(editor, 'x'), "the copy out of step: a failure, then a retry on reloaded models")
    assertEquals("xclass A {}" to 1, editor.state())
    // After the retry, the copy matches the editor again at version (1, 1).
    assertEquals(editor.document.text to RdDocumentVersion(1, 1), editor.copy(backend).let { it.text to it.version })

    val fresh = editor("class B {}")
    // The backend forgets this text control, so the next request throws on the backend.
    backend.textControls.remove(fresh.getTextControlId()!!)
    assertTrue(textControls.typeKey(fresh, 'y'), "a text control the backend lost: an exception, then a retry")
    assertEquals("yclass B {}", fresh.copy(backend).text)
    // One model reload for each of the two cases above.
    assertEquals(2, LightweightBackendRetryCountHolder.getRetryCountHolder(project)!!.rdModelsRetryCounter)
  }

  @Test
  fun `a request its backend's death cuts off is cancelled, not failed, so nothing reloads and a new backend takes over`() {
    val backend = start()
    val editor = editor("class A {}")
    val answer = CountDownLatch(1)
    // Replaces the backend's handler. It kills the process, blocks until the test counts down,
    // then answers with a failure that arrives after the backend has died.
    backend.host.protocol.solutionModel.solutions.values.single().riderLightweightBackendModel.executeEditorActionOrTypingAssist.set {
      backend.process.kill()
      answer.await()
      RdFailureResponse("too late", 0)
    }
    // typeKey returns false while the handler is still blocked. The countdown below then releases
    // the handler.
    assertFalse(textControls.typeKey(editor, 'x'))
    answer.countDown()
    assertEquals("xclass A {}", editor.document.text, "the host typed the key itself")
    assertTrue(lightweightBackendRegistrySetting.asBoolean(), "the flag stays on")
    ready(backend)
    // The cancelled request is not counted, so no model reload took place.
    assertEquals(0, LightweightBackendRetryCountHolder.getRetryCountHolder(project)!!.rdModelsRetryCounter)
  }

  @Test
  fun `a final failure reloads the solution container, then the process, then turns the flag off`() {
    // All three retry limits are set to 0.
    var backend = start(*listOf(LIGHTWEIGHT_BACKEND_RD_MODELS_RETRY_LIMIT_REGISTRY_SETTING, LIGHTWEIGHT_BACKEND_CONTAINER_RESTART_RETRY_LIMIT_REGISTRY_SETTING,
                                LIGHTWEIGHT_BACKEND_PROCESS_RESTART_RETRY_LIMIT_REGISTRY_SETTING).map { it to "0" }.toTypedArray())
    val latencyChecked = CountDownLatch(1)
    // Blocks the latency-check impulse until the test releases it. This keeps the backend
    // unaccepted after the container reload.
    backend.host.protocol.rdShellModel.syncImpulseToCheckLatency.set { latencyChecked.await() }
    val editor = editor("class A {}")
    fun counts() = LightweightBackendRetryCountHolder.getRetryCountHolder(project)!!
      .let { listOf(it.rdModelsRetryCounter, it.solutionContainerRetryCounter, it.processRetryCounter) }

    // An action id unknown to the backend fails on every attempt.
    assertFalse(textControls.performEditorAction(editor, "EditorUnknown"))
    assertEquals(listOf(1, 1, 0), counts(), "the models reloaded and retried once, then the solution container reloaded")
    assertEquals("class A {}", editor.document.text, "an action the host does not know either")
    // The container reload keeps the same backend instance.
    assertTrue(ready() === backend)
    assertFalse(textControls.typeKey(editor, 'x'), "refused until the latency check answers")
    latencyChecked.countDown()
    // await repeats typeKey until it returns true.
    await("accepted once it answered") { textControls.typeKey(editor, 'y') }

    assertFalse(textControls.performEditorAction(editor, "EditorUnknown"))
    // The second final failure restarts the process.
    assertEquals(listOf(1, 1, 1), counts(), "no more model or container reloads: the process reloaded")
    // A new backend instance after the process restart.
    backend = ready(backend)
    assertTrue(backend.process.backendProcessLifetime.isAlive)

    // The third final failure turns the flag off and shuts down every running backend.
    assertFalse(textControls.performEditorAction(editor, "EditorUnknown"))
    assertFalse(lightweightBackendRegistrySetting.asBoolean(), "no more reloads: the flag turned off")
    await("every lightweight backend shut down") { application.lightweightProtocolManager.numberOfRunningLightweightBackends() == 0 }
  }
}
