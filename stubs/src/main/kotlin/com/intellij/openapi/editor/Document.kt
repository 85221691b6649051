// Stand-in of the IDE platform: documents and the range markers that follow their edits.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Segment
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

interface Document : UserDataHolder {
  val text: String
  val textLength: Int get() = text.length
  val modificationStamp: Long
  fun getLineNumber(offset: Int): Int = text.substring(0, offset).count { it == '\n' }
  fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset) + 1 }
    return offset
  }
  fun insertString(offset: Int, s: CharSequence)
  fun deleteString(startOffset: Int, endOffset: Int)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun setText(text: CharSequence)
  fun addDocumentListener(listener: DocumentListener)
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
  fun removeDocumentListener(listener: DocumentListener)
  fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker
}

/** A range of a document that moves with the edits around it; it becomes invalid when an edit cuts into it or deletes it. */
interface RangeMarker : Segment, UserDataHolder {
  val document: Document
  val isValid: Boolean
  fun dispose()
}

/** The marker's current range, or null once it is no longer valid. */
val RangeMarker.asTextRange: TextRange? get() = if (isValid) TextRange(startOffset, endOffset) else null
