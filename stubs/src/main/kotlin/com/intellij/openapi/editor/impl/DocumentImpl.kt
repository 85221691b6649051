// Stand-in of the IDE platform: the document implementation. Every edit is one replacement reported to the
// listeners before and after it; range markers are moved between the two.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList

class DocumentImpl(text: CharSequence = "") : UserDataHolderBase(), Document {
  private val content = StringBuilder(text)
  private val listeners = CopyOnWriteArrayList<DocumentListener>()
  private val markers = CopyOnWriteArrayList<RangeMarkerImpl>()
  @Volatile override var modificationStamp: Long = 0
    private set

  override val text: String get() = synchronized(content) { content.toString() }

  override fun toString() = "Document($textLength chars)"

  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
  override fun setText(text: CharSequence) = replaceString(0, textLength, text)

  /**
   * Any text is taken here, carriage returns included, while the platform's DocumentImpl asserts
   * that inserted text uses only \n as line separator and fails otherwise.
   */
  override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    val event = DocumentEvent(this, startOffset, text.substring(startOffset, endOffset), s.toString())
    listeners.forEach { it.beforeDocumentChange(event) }
    synchronized(content) { content.replace(startOffset, endOffset, event.newFragment.toString()) }
    modificationStamp++
    markers.forEach { it.changed(event) }
    listeners.forEach { it.documentChanged(event) }
  }

  override fun addDocumentListener(listener: DocumentListener) { listeners.add(listener) }

  override fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  override fun removeDocumentListener(listener: DocumentListener) { listeners.remove(listener) }

  override fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker =
    RangeMarkerImpl(this, startOffset, endOffset).also { markers.add(it) }

  private inner class RangeMarkerImpl(override val document: Document, @Volatile override var startOffset: Int, @Volatile override var endOffset: Int) :
    UserDataHolderBase(), RangeMarker {
    @Volatile override var isValid = true

    fun changed(event: DocumentEvent) {
      val oldEnd = event.offset + event.oldLength
      val delta = event.newLength - event.oldLength
      when {
        oldEnd <= startOffset -> { startOffset += delta; endOffset += delta }
        event.offset >= endOffset -> {}
        event.offset >= startOffset && oldEnd <= endOffset && (event.oldLength < endOffset - startOffset || event.newLength > 0) -> endOffset += delta
        else -> dispose()
      }
    }

    override fun dispose() {
      isValid = false
      markers.remove(this)
    }
  }
}
