// Stand-in of the protocol's generated models: text controls (editors), carets, selection and scrolling
// changes, and the items of a patch.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

data class TextControlId(val id: String)

enum class CreationSide { Frontend, Backend }

abstract class TextControlExtension

data class RdCaret(val id: Int?, val offset: Int, val selectionStart: Int, val selectionEnd: Int)

data class RdCaretState(val primaryCaretId: Int?, val carets: List<RdCaret>, val documentVersion: RdDocumentVersion)

/** One change of a backend answer, applied to the editor in order. */
interface RdPatchItem

interface RdEditorChange {
  val editorId: TextControlId
}

interface RdSelectionChangeBase : RdEditorChange

interface RdCaretModelChange : RdSelectionChangeBase, RdPatchItem

data class RdCaretStateChange(val newState: RdCaretState, override val editorId: TextControlId) : RdCaretModelChange

interface RdCaretStateSnapshotBase : RdCaretModelChange {
  val state: RdCaretState
}

data class RdCaretStateSnapshot(val fromBackend: Boolean, override val state: RdCaretState, override val editorId: TextControlId) :
  RdCaretStateSnapshotBase

enum class ScrollingKind { MakeVisible, Center, Relative }

/** Scroll to [docOffset], or to the caret when it is null. */
data class ScrollingInfo(val docOffset: Int?, val kind: ScrollingKind)

data class RdScrollingRequest(val info: ScrollingInfo, override val editorId: TextControlId) : RdEditorChange, RdPatchItem

/** The editor settings a text control model carries. */
abstract class RdTextControlModelBase {
  val isReadonly = Property(false)
  val tabSize = Property(4)
  val rightMargin = Property(120)
  val useTab = Property(false)
  val indentSize = Property(4)
  val continuousIndentSize = Property(8)
  val smartTabs = Property(false)
  val spaceWidth = Property(1)
  val focusChangedFromFrontend = Property(false)
  val visibleChangedFromFrontend = Property(false)
}

/** The full backend's model of an editor. */
class RdTextControlModel(val textControlId: TextControlId, val documentId: RdDocumentId) : RdTextControlModelBase()

/** The lightweight backend's model of an editor; selection changes and scrolling requests arrive on [selectionChanged]. */
class RdLightweightBackendTextControlModel(
  val textControlId: TextControlId,
  val documentId: RdDocumentId,
  val parentId: TextControlId?,
  val creationSide: CreationSide,
  val extensions: Array<TextControlExtension>,
) : RdTextControlModelBase() {
  val selectionChanged = Signal<RdEditorChange>()
}
