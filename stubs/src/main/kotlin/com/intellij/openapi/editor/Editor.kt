// Stand-in of the IDE platform: editors with their carets, scrolling, a Swing component and user data.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import javax.swing.JComponent

data class LogicalPosition(val line: Int, val column: Int)

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val caretModel: CaretModel
  val scrollingModel: ScrollingModel
  val component: JComponent
  fun offsetToLogicalPosition(offset: Int): LogicalPosition
}

interface Caret : UserDataHolder {
  val editor: Editor
  val offset: Int
  val selectionStart: Int
  val selectionEnd: Int
  val isValid: Boolean
  fun moveToOffset(offset: Int)
  fun setSelection(startOffset: Int, endOffset: Int)
  fun removeSelection()
}

interface CaretModel {
  val currentCaret: Caret
  val primaryCaret: Caret
  val allCarets: List<Caret>
  val caretCount: Int
  val offset: Int get() = currentCaret.offset
  fun moveToOffset(offset: Int) = currentCaret.moveToOffset(offset)
  fun addCaret(offset: Int): Caret
  fun removeSecondaryCarets()
  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable)
}

interface ScrollingModel {
  fun scrollTo(pos: LogicalPosition, scrollType: ScrollType)
  fun scrollToCaret(scrollType: ScrollType)
  fun addVisibleAreaListener(listener: VisibleAreaListener, parentDisposable: Disposable)
}
