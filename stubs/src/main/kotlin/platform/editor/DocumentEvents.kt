// Stand-in of the IDE platform: document events and listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document
import java.util.EventListener

/** [oldFragment] at [offset] was replaced by [newFragment]. */
class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
  val oldLength: Int get() = oldFragment.length
  val newLength: Int get() = newFragment.length

  override fun toString() = "DocumentEvent(offset=$offset, old='$oldFragment', new='$newFragment')"
}

interface DocumentListener : EventListener {
  fun beforeDocumentChanged(event: DocumentEvent) {}
  fun documentChanged(event: DocumentEvent) {}
}
