/*
 * Forwards edits of one editor document to the lightweight backend. Each change event is first
 * checked against the watched document. Changes made while the host applies a lightweight backend
 * result are skipped. Every other change becomes an incremental rd document change that is fired
 * on the document model.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.jetbrains.rd.ide.document.DocumentVersionHolder
import com.jetbrains.rd.ide.document.createRdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RiderLightweightBackendDocumentModel

internal class DocumentSyncListener(
  private val document: Document,
  private val host: RiderLightweightBackendHost,
  private val documentVersionHolder: DocumentVersionHolder,
  private val documentId: RdDocumentId,
  private val lightweightDocumentModel: RiderLightweightBackendDocumentModel
) : DocumentListener {
  override fun documentChanged(event: DocumentEvent) {
    if (event.document != document) {
      logger.error("Received document change for document='${event.document}', but expected for document='$document'")
      return
    }
    // Changes made while applying a backend result are not sent back to the backend.
    if (host.applyingLightweightBackendResult) return
    createRdDocumentChange(
      event = event,
      documentVersionHolder = documentVersionHolder,
      isFullSync = false,
      vfsSourceId = documentId,
      changeId = ""
    ).let {
      lightweightDocumentModel.documentChanged.fire(it)

      logger.logWithTraceIfEnabled { "Sent document change to lightweight backend: $it" }
    }
  }
}
