// Stand-in of the IDE platform: document change events and listeners.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
  val oldLength: Int get() = oldFragment.length
  val newLength: Int get() = newFragment.length
}

interface DocumentListener {
  fun beforeDocumentChange(event: DocumentEvent) {}
  fun documentChanged(event: DocumentEvent) {}
}
