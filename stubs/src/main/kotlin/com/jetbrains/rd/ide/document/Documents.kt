// Stand-in of the .NET frontend: document synchronizers (what ties a document to its protocol model in a
// session), their listeners, document versions and the document changes made from editor events.
package com.jetbrains.rd.ide.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.util.lifetime.Lifetime

val initialDocVersion = RdDocumentVersion(0, 0)

class DocumentVersions(val old: RdDocumentVersion, val new: RdDocumentVersion)

interface DocumentVersionHolder {
  val version: RdDocumentVersion
  /** Counts a frontend change that leaves the document with [text]. */
  fun incrementVersion(text: CharSequence): DocumentVersions
  fun resetVersion(version: RdDocumentVersion)
}

class DocumentVersionHolderImpl(initial: RdDocumentVersion, val documentId: RdDocumentId) : DocumentVersionHolder {
  @Volatile override var version: RdDocumentVersion = initial
    private set

  override fun incrementVersion(text: CharSequence): DocumentVersions = synchronized(this) {
    val old = version
    version = old.copy(frontendVersion = old.frontendVersion + 1)
    DocumentVersions(old, version)
  }

  override fun resetVersion(version: RdDocumentVersion) {
    this.version = version
  }
}

/** Keeps [document] in step with its model in [session] while [documentLifetime] lives. */
abstract class DocumentSynchronizer(
  val session: ClientAppSession,
  val document: Document,
  val documentId: RdDocumentId,
  val documentLifetime: Lifetime,
) {
  abstract val version: Any
}

/** Sends the document's edits as changes numbered by versions: each edit counts one frontend version. */
class PatchEngineDocumentSynchronizer(session: ClientAppSession, document: Document, documentId: RdDocumentId, documentLifetime: Lifetime) :
  DocumentSynchronizer(session, document, documentId, documentLifetime) {
  val versionHolder = DocumentVersionHolderImpl(initialDocVersion, documentId)
  override val version: Any get() = versionHolder.version

  init {
    document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) { versionHolder.incrementVersion(event.document.text) }
    }, documentLifetime.createNestedDisposable())
  }
}

interface DocumentSynchronizerListener {
  fun documentSynchronizerCreated(lifetime: Lifetime, synchronizer: DocumentSynchronizer)

  companion object {
    val EP_NAME = ExtensionPointName<DocumentSynchronizerListener>("com.intellij.rdclient.documentSynchronizerListener")
  }
}

/** The change [event] made, numbered by the next version of [documentVersionHolder]. */
fun createRdDocumentChange(
  event: DocumentEvent,
  documentVersionHolder: DocumentVersionHolder,
  isFullSync: Boolean,
  vfsSourceId: RdDocumentId?,
  changeId: String,
): RdDocumentChange {
  val versions = documentVersionHolder.incrementVersion(event.document.text)
  return RdDocumentChange(vfsSourceId, versions.new, versions.old, changeId, event.offset,
                          event.oldFragment.toString(), event.newFragment.toString(), isFullSync)
}

fun applyDocumentChange(change: RdDocumentChange, document: Document) {
  document.replaceString(change.startOffset, change.startOffset + change.oldText.length, change.newText)
}
