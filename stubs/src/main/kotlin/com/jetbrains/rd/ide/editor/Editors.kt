// Stand-in of the .NET frontend: editor synchronizers (what ties an editor to its text control model in
// a session), their listeners, and the conversions between editor carets/scrolling and protocol models.
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdScrollingRequest
import com.jetbrains.rd.ide.model.RdTextControlModel
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.ScrollingKind
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps [editor] in step with its full backend text control model [editorModel] while [textControlLifetime] lives: its caret
 * moves and scrolling requests are told to the registered listeners as editor changes.
 */
class EditorSynchronizer(
  val session: ClientAppSession,
  val editor: Editor,
  val textControlId: TextControlId,
  val editorModel: RdTextControlModel,
  val textControlLifetime: Lifetime,
) {
  init {
    val disposable = textControlLifetime.createNestedDisposable()
    editor.caretModel.addCaretListener(object : CaretListener {
      override fun caretPositionChanged(event: CaretEvent) {
        val version = editor.document.getDocumentSynchronizer(session)?.version as? RdDocumentVersion ?: initialDocVersion
        changed(RdCaretStateChange(editor.caretModel.createModelCaretState(version), textControlId))
      }
    }, disposable)
    editor.scrollingModel.addVisibleAreaListener({ e ->
      val kind = when (e.scrollType) {
        ScrollType.MAKE_VISIBLE -> ScrollingKind.MakeVisible
        ScrollType.RELATIVE -> ScrollingKind.Relative
        else -> ScrollingKind.Center
      }
      changed(RdScrollingRequest(ScrollingInfo(editor.document.getLineStartOffset(e.position.line) + e.position.column, kind), textControlId))
    }, disposable)
  }

  /** Tells the registered listeners of a change of the editor. */
  fun changed(change: RdEditorChange) = EditorSynchronizerListener.EP_NAME.extensionList.forEach { it.editorSynchronizerChanged(change, this) }
}

interface EditorSynchronizerListener {
  fun editorSynchronizerCreated(synchronizer: EditorSynchronizer)
  fun editorSynchronizerChanged(editorChange: RdEditorChange, synchronizer: EditorSynchronizer)

  companion object {
    val EP_NAME = ExtensionPointName<EditorSynchronizerListener>("com.intellij.rdclient.editorSynchronizerListener")
  }
}

private val caretIdKey = Key<Int>("CaretId")
private val caretIds = AtomicInteger()

/** The caret's protocol id, given on first request; null once the caret is gone. */
fun Caret.getId(): Int? {
  if (!isValid) return null
  return synchronized(this) { getUserData(caretIdKey) ?: caretIds.incrementAndGet().also { putUserData(caretIdKey, it) } }
}

fun Caret.createModelCaret(): RdCaret = RdCaret(getId(), offset, selectionStart, selectionEnd)

fun CaretModel.createModelCaretState(version: RdDocumentVersion): RdCaretState =
  RdCaretState(currentCaret.getId(), allCarets.map { it.createModelCaret() }, version)

/** Moves the editor's caret to the state's primary caret, with its selection. */
fun RdCaretState.applyStateTo(editor: Editor) {
  val caret = carets.firstOrNull { it.id == primaryCaretId } ?: carets.firstOrNull() ?: return
  editor.caretModel.currentCaret.moveToOffset(caret.offset)
  editor.caretModel.currentCaret.setSelection(caret.selectionStart, caret.selectionEnd)
}

fun toScrollType(kind: ScrollingKind): ScrollType = when (kind) {
  ScrollingKind.MakeVisible -> ScrollType.MAKE_VISIBLE
  ScrollingKind.Center -> ScrollType.CENTER
  ScrollingKind.Relative -> ScrollType.RELATIVE
}
