// Stand-in of the protocol's generated models: document ids, versions and changes.
package com.jetbrains.rd.ide.model

data class RdDocumentId(val id: String)

/** A document version: the count of changes made by each side, so both sides can number their own changes. */
data class RdDocumentVersion(val frontendVersion: Int, val backendVersion: Int)

interface RdDocumentChangeBase {
  val newVersion: RdDocumentVersion
  val oldVersion: RdDocumentVersion
  val changeId: String
}

/** The document's whole text. */
data class RdResetDocumentChange(
  val text: String,
  val documentId: RdDocumentId,
  override val newVersion: RdDocumentVersion,
  override val oldVersion: RdDocumentVersion,
  override val changeId: String,
) : RdDocumentChangeBase

/** [oldText] at [startOffset] replaced by [newText]. */
data class RdDocumentChange(
  val documentId: RdDocumentId?,
  override val newVersion: RdDocumentVersion,
  override val oldVersion: RdDocumentVersion,
  override val changeId: String,
  val startOffset: Int,
  val oldText: String,
  val newText: String,
  val isFullSync: Boolean,
) : RdDocumentChangeBase, RdPatchItem
