// Stand-in of the .NET frontend: the text control host of a session, which holds the editors opened in
// it and the synchronizers of their documents and editors. It opens documents and editors on the EDT and
// announces each new synchronizer to the registered listeners. A key typed or an editor action invoked in an editor goes
// to the session's remote editor action handler first, and the host handles it itself when the handler does not.
package com.jetbrains.rdclient.editors

import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.application
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.DocumentSynchronizerListener
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.editor.EditorSynchronizerListener
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdTextControlModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdclient.document.textControlIdKey
import com.jetbrains.rdclient.services.EDITOR_BACKSPACE
import com.jetbrains.rider.rdclient.languages.DefaultFrontendRemoteEditorActionHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class FrontendTextControlHost(val session: ClientAppSession) {
  val currentOpenedEditors: MutableMap<TextControlId, Editor> = ConcurrentHashMap()
  val documentSynchronizers: MutableMap<Document, DocumentSynchronizer> = ConcurrentHashMap()
  val editorSynchronizers: MutableMap<Editor, EditorSynchronizer> = ConcurrentHashMap()

  /**
   * The synchronizer of [document] in this session; unless it has one, [create] makes it with a new document id, to live until
   * [lifetime] or the session ends, and the registered listeners are told.
   */
  fun openDocument(
    document: Document,
    lifetime: Lifetime = session.lifetime,
    create: (RdDocumentId, Lifetime) -> DocumentSynchronizer = { id, documentLifetime -> PatchEngineDocumentSynchronizer(session, document, id, documentLifetime) },
  ): DocumentSynchronizer = invokeAndWaitIfNeeded {
    documentSynchronizers[document] ?: run {
      val documentLifetime = session.lifetime.intersect(lifetime)
      val synchronizer = create(RdDocumentId("Document#${ids.incrementAndGet()}"), documentLifetime)
      documentSynchronizers[document] = synchronizer
      documentLifetime.onTermination { documentSynchronizers.remove(document, synchronizer) }
      DocumentSynchronizerListener.EP_NAME.extensionList.forEach { it.documentSynchronizerCreated(documentLifetime, synchronizer) }
      synchronizer
    }
  }

  /**
   * Opens [document] (see [openDocument]) in a new editor of [project] with a text control id and a full backend text control
   * model, until [lifetime] or the document's synchronizer ends; the registered listeners are told of the editor's synchronizer.
   */
  fun openEditor(project: Project, document: Document, lifetime: Lifetime = project.lifetime): Editor = invokeAndWaitIfNeeded {
    val documentSynchronizer = openDocument(document)
    val editor = EditorImpl(document, project)
    val textControlId = TextControlId("Editor#${ids.incrementAndGet()}")
    editor.putUserData(textControlIdKey, textControlId)
    val textControlLifetime = documentSynchronizer.documentLifetime.intersect(lifetime)
    val synchronizer = EditorSynchronizer(session, editor, textControlId, RdTextControlModel(textControlId, documentSynchronizer.documentId), textControlLifetime)
    currentOpenedEditors[textControlId] = editor
    editorSynchronizers[editor] = synchronizer
    textControlLifetime.onTermination {
      currentOpenedEditors.remove(textControlId)
      editorSynchronizers.remove(editor)
    }
    EditorSynchronizerListener.EP_NAME.extensionList.forEach { it.editorSynchronizerCreated(synchronizer) }
    editor
  }

  /** A key typed in [editor]: unless the session's handler takes it, the host types it at the caret. Says whether the handler took it. */
  fun typeKey(editor: Editor, key: Char): Boolean =
    handle({ it.handleTypedKeySynchronously(key, editor) }) { editor.document.insertString(editor.caretModel.offset, key.toString()) }

  /** An editor action invoked in [editor], the same way; of its own the host knows [EDITOR_BACKSPACE] (the character before the caret). */
  fun performEditorAction(editor: Editor, actionId: String): Boolean =
    handle({ it.handleEditorActionSynchronously(actionId, editor) }) {
      val offset = editor.caretModel.offset
      if (actionId == EDITOR_BACKSPACE && offset > 0) editor.document.deleteString(offset - 1, offset)
    }

  private fun handle(ask: (DefaultFrontendRemoteEditorActionHandler) -> Boolean, own: () -> Unit): Boolean = invokeAndWaitIfNeeded {
    if (session.getService(DefaultFrontendRemoteEditorActionHandler::class.java)?.let(ask) == true) return@invokeAndWaitIfNeeded true
    application.runWriteAction(own)
    false
  }

  companion object {
    private val ids = AtomicInteger()

    fun getInstance(session: ClientAppSession): FrontendTextControlHost = session.service()
  }
}
