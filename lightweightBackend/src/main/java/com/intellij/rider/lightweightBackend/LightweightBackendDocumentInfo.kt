/*
 * Immutable record for one document known to the lightweight backend: its lifetime, rd document
 * id, editor document, and version holder.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.editor.Document
import com.jetbrains.rd.ide.document.DocumentVersionHolder
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.util.lifetime.Lifetime

internal data class LightweightBackendDocumentInfo(
  val lightweightDocumentLifetime: Lifetime,
  val documentId: RdDocumentId,
  val document: Document,
  val documentVersionHolder: DocumentVersionHolder
)
