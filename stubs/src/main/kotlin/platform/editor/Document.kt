// Stand-in of the IDE platform: documents. A document holds its text, tells its listeners of each change
// (before and after it), and keeps user data.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

interface Document : UserDataHolder {
  val text: String
  val textLength: Int
  fun getLineNumber(offset: Int): Int
  fun getLineStartOffset(line: Int): Int
  fun insertString(offset: Int, s: CharSequence)
  fun deleteString(startOffset: Int, endOffset: Int)
  fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
  fun setText(text: CharSequence)
  fun addDocumentListener(listener: DocumentListener)
  fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable)
  fun removeDocumentListener(listener: DocumentListener)
}

class DocumentImpl(text: CharSequence = "") : UserDataHolderBase(), Document {
  private val content = StringBuilder(text)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()

  override val text: String get() = synchronized(content) { content.toString() }
  override val textLength: Int get() = synchronized(content) { content.length }

  override fun getLineNumber(offset: Int): Int = text.substring(0, offset).count { it == '\n' }

  override fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = text.indexOf('\n', offset) + 1 }
    return offset
  }

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
  override fun setText(text: CharSequence) = replaceString(0, textLength, text)

  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val event = DocumentEvent(this, startOffset, synchronized(content) { content.substring(startOffset, endOffset) }, s.toString())
    listeners.forEach { it.beforeDocumentChanged(event) }
    synchronized(content) { content.replace(startOffset, endOffset, s.toString()) }
    listeners.forEach { it.documentChanged(event) }
  }

  override fun addDocumentListener(listener: DocumentListener) {
    listeners.add(listener)
  }

  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { removeDocumentListener(listener) }
  }

  override fun removeDocumentListener(listener: DocumentListener) {
    listeners.remove(listener)
  }

  override fun toString() = "Document(${textLength} chars)"
}
