// Stand-in of the .NET frontend: editor synchronizers (what ties an editor to its text control model in
// a session), their listeners, and the conversions between editor carets/scrolling and protocol models.
package com.jetbrains.rd.ide.editor

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdTextControlModel
import com.jetbrains.rd.ide.model.ScrollingKind
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.atomic.AtomicInteger

/** Keeps [editor] in step with its full backend text control model [editorModel] while [textControlLifetime] lives. */
class EditorSynchronizer(
  val session: ClientAppSession,
  val editor: Editor,
  val textControlId: TextControlId,
  val editorModel: RdTextControlModel,
  val textControlLifetime: Lifetime,
)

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
