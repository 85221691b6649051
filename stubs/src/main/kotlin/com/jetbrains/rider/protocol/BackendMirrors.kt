// Stand-in of the backend processes: what a backend keeps of the frontend's documents, editors and
// settings. A backend holds its own copy of each mirrored document and each text control's last caret,
// and its settings test model changes the settings it holds.
package com.jetbrains.rider.protocol

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshotBase
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdLightweightBackendTextControlModel
import com.jetbrains.rd.ide.model.RdResetDocumentChange
import com.jetbrains.rd.ide.model.RdScrollingRequest
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rider.model.riderTestModel
import java.util.concurrent.CopyOnWriteArrayList

/** A backend's copy of a document: a reset replaces its text, a change applies at its offset; a change whose old version is not the copy's is refused. */
class MirroredDocument(val documentId: RdDocumentId, val path: String?) {
  @Volatile var text: String = ""
    private set
  @Volatile var version = initialDocVersion
    private set
  /** The changes refused for their old version. */
  val refused = CopyOnWriteArrayList<RdDocumentChangeBase>()

  /** Applies [change] if it follows on from the copy's version; says whether it did. */
  fun apply(change: RdDocumentChangeBase): Boolean = synchronized(this) {
    if (change.oldVersion != version) {
      Logger.getInstance(MirroredDocument::class.java).error("Refused change of $documentId at ${change.oldVersion}: the copy is at $version")
      refused.add(change)
      return false
    }
    text = when (change) {
      is RdResetDocumentChange -> change.text
      is RdDocumentChange -> text.replaceRange(change.startOffset, change.startOffset + change.oldText.length, change.newText)
      else -> return false
    }
    version = change.newVersion
    true
  }
}

/** A backend's view of a text control: its model, with the last caret and scrolling request it received. */
class MirroredTextControl(val model: RdLightweightBackendTextControlModel) {
  @Volatile var caret: RdCaretState? = null
  @Volatile var scrolling: ScrollingInfo? = null
    private set

  fun apply(change: RdEditorChange) = when (change) {
    is RdCaretStateSnapshotBase -> caret = change.state
    is RdCaretStateChange -> caret = change.newState
    is RdScrollingRequest -> scrolling = change.info
    else -> Unit
  }

  /** Whether [offset] of [text] lies in the [VISIBLE_LINES] lines shown from the line last scrolled to (the first line before any scrolling). */
  fun isVisible(text: String, offset: Int): Boolean {
    fun lineOf(at: Int) = text.take(at).count { it == '\n' }
    return lineOf(offset) - lineOf(scrolling?.docOffset ?: 0) in 0 until VISIBLE_LINES
  }

  companion object {
    const val VISIBLE_LINES = 20
  }
}

/** Answers the settings test calls on [protocol]: entries set, all settings reset, the layer of settings the tests set reset. */
internal fun answerSettingsTests(protocol: IProtocol) {
  val settings = protocol.settingsModel.settings
  val testLayer = HashSet<String>()
  protocol.riderTestModel.setSettings.set { entries ->
    synchronized(testLayer) { entries.forEach { settings[it.key] = it.value; testLayer.add(it.key) } }
  }
  protocol.riderTestModel.resetAllSettings.set { synchronized(testLayer) { settings.clear(); testLayer.clear() } }
  protocol.riderTestModel.resetSettingsLayer.set { _ -> synchronized(testLayer) { testLayer.forEach { settings.remove(it) }; testLayer.clear() } }
}
