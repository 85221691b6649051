// Stand-in of the IDE platform: an editor of a document, with carets that follow the document's changes,
// a scrolling model that records where it was asked to scroll, listeners of both, a Swing component and user data.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

class EditorImpl(override val document: Document, override val project: Project?) : UserDataHolderBase(), Editor {
  override val caretModel = CaretModelImpl()
  override val scrollingModel = ScrollingModelImpl()
  /**
   * An empty JPanel that paints nothing, unlike the platform's editor component, which renders the
   * document.
   */
  override val component: JComponent by lazy { JPanel() }

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = caretModel.allCarets.forEach { (it as CaretImpl).shift(event) }
    })
  }

  override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
    val line = document.getLineNumber(offset)
    return LogicalPosition(line, offset - document.getLineStartOffset(line))
  }

  inner class CaretImpl : UserDataHolderBase(), Caret {
    override val editor: Editor get() = this@EditorImpl
    @Volatile override var offset = 0
    @Volatile override var selectionStart = 0
    @Volatile override var selectionEnd = 0
    @Volatile override var isValid = true

    override fun moveToOffset(offset: Int) {
      this.offset = offset.coerceIn(0, document.textLength)
      removeSelection()
    }

    /**
     * Here every selection change reports caretPositionChanged to caret listeners, even the one
     * moveToOffset makes through removeSelection, whereas the platform reports selection changes
     * to selection listeners.
     */
    override fun setSelection(startOffset: Int, endOffset: Int) {
      selectionStart = startOffset
      selectionEnd = endOffset
      caretModel.listeners.forEach { it.caretPositionChanged(CaretEvent(this)) }
    }

    override fun removeSelection() = setSelection(offset, offset)

    /** Offsets at or after the changed range move with the text; offsets inside it move to its new end. */
    fun shift(event: DocumentEvent) {
      fun moved(value: Int) = when {
        value >= event.offset + event.oldLength -> value + event.newLength - event.oldLength
        value > event.offset -> event.offset + event.newLength
        else -> value
      }
      offset = moved(offset)
      setSelection(moved(selectionStart), moved(selectionEnd))
    }
  }

  inner class CaretModelImpl : CaretModel {
    private val carets = CopyOnWriteArrayList(listOf(CaretImpl()))
    internal val listeners = CopyOnWriteArrayList<CaretListener>()
    override val currentCaret: Caret get() = carets.first()
    override val primaryCaret: Caret get() = carets.first()
    override val allCarets: List<Caret> get() = carets.toList()
    override val caretCount: Int get() = carets.size

    override fun addCaret(offset: Int): Caret = CaretImpl().also { it.moveToOffset(offset); carets.add(it) }

    override fun removeSecondaryCarets() {
      carets.drop(1).forEach { it.isValid = false; carets.remove(it) }
    }

    override fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) = listeners.addUntil(listener, parentDisposable)
  }

  inner class ScrollingModelImpl : ScrollingModel {
    /** Where this editor was last asked to scroll, and how. */
    @Volatile var lastScroll: Pair<LogicalPosition, ScrollType>? = null
      private set

    private val listeners = CopyOnWriteArrayList<VisibleAreaListener>()

    /**
     * Nothing scrolls here: the request is only recorded and passed on with its target position,
     * while the platform's visible area event carries the old and new visible rectangles.
     */
    override fun scrollTo(pos: LogicalPosition, scrollType: ScrollType) {
      lastScroll = pos to scrollType
      listeners.forEach { it.visibleAreaChanged(VisibleAreaEvent(this@EditorImpl, pos, scrollType)) }
    }

    override fun addVisibleAreaListener(listener: VisibleAreaListener, parentDisposable: Disposable) = listeners.addUntil(listener, parentDisposable)

    override fun scrollToCaret(scrollType: ScrollType) = scrollTo(offsetToLogicalPosition(caretModel.currentCaret.offset), scrollType)
  }

  override fun toString() = "Editor($document)"
}

/** Keeps [listener] in the list until [parentDisposable] is disposed. */
private fun <T> MutableList<T>.addUntil(listener: T, parentDisposable: Disposable) {
  add(listener)
  Disposer.register(parentDisposable) { remove(listener) }
}
