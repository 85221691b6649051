// Stand-in of the IDE platform: an editor of a document with one caret that moves with the edits before it.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

class EditorImpl(override val document: Document, override val project: Project?) : UserDataHolderBase(), Editor {
  private val caret = object : Caret {
    @Volatile override var offset = 0
    override fun moveToOffset(offset: Int) { this.offset = offset.coerceIn(0, document.textLength) }
  }

  override val caretModel: CaretModel = object : CaretModel {
    override val currentCaret: Caret get() = caret
    override val caretCount: Int get() = 1
  }

  override val scrollingModel: ScrollingModel = object : ScrollingModel {
    @Volatile override var verticalScrollOffset = 0
    override fun scrollVertically(scrollY: Int) { verticalScrollOffset = scrollY }
  }

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        val offset = caret.offset
        caret.offset = when {
          offset >= event.offset + event.oldLength -> offset + event.newLength - event.oldLength
          offset > event.offset -> event.offset
          else -> offset
        }
      }
    })
  }
}
