// Stand-in of the IDE platform: an editor of a document, with carets that follow the document's changes,
// a scrolling model that records where it was asked to scroll, a Swing component and user data.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JPanel

class EditorImpl(override val document: Document, override val project: Project?) : UserDataHolderBase(), Editor {
  override val caretModel = CaretModelImpl()
  override val scrollingModel = ScrollingModelImpl()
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

    override fun setSelection(startOffset: Int, endOffset: Int) {
      selectionStart = startOffset
      selectionEnd = endOffset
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
    override val currentCaret: Caret get() = carets.first()
    override val primaryCaret: Caret get() = carets.first()
    override val allCarets: List<Caret> get() = carets.toList()
    override val caretCount: Int get() = carets.size

    override fun addCaret(offset: Int): Caret = CaretImpl().also { it.moveToOffset(offset); carets.add(it) }

    override fun removeSecondaryCarets() {
      carets.drop(1).forEach { it.isValid = false; carets.remove(it) }
    }
  }

  inner class ScrollingModelImpl : ScrollingModel {
    /** Where this editor was last asked to scroll, and how. */
    @Volatile var lastScroll: Pair<LogicalPosition, ScrollType>? = null
      private set

    override fun scrollTo(pos: LogicalPosition, scrollType: ScrollType) {
      lastScroll = pos to scrollType
    }

    override fun scrollToCaret(scrollType: ScrollType) = scrollTo(offsetToLogicalPosition(caretModel.currentCaret.offset), scrollType)
  }

  override fun toString() = "Editor($document)"
}
