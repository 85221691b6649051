// Stand-in of the IDE platform: editors with their caret and scrolling.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder

interface Editor : UserDataHolder {
  val document: Document
  val project: Project?
  val caretModel: CaretModel
  val scrollingModel: ScrollingModel
}

interface Caret {
  val offset: Int
  fun moveToOffset(offset: Int)
}

interface CaretModel {
  val currentCaret: Caret
  val caretCount: Int
  val offset: Int get() = currentCaret.offset
  fun moveToOffset(offset: Int) = currentCaret.moveToOffset(offset)
}

interface ScrollingModel {
  val verticalScrollOffset: Int
  fun scrollVertically(scrollY: Int)
}
