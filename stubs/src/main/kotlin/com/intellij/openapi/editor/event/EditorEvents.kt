// Stand-in of the IDE platform: caret and visible area events of an editor.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType

/** The caret moved or its selection changed. */
class CaretEvent(val caret: Caret) {
  val editor: Editor get() = caret.editor
}

interface CaretListener {
  fun caretPositionChanged(event: CaretEvent) {}
}

/** The editor was asked to scroll to [position], as [scrollType]. */
class VisibleAreaEvent(val editor: Editor, val position: LogicalPosition, val scrollType: ScrollType)

fun interface VisibleAreaListener {
  fun visibleAreaChanged(e: VisibleAreaEvent)
}
