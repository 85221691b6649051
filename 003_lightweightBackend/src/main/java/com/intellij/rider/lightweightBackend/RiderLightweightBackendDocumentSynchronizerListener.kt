/*
 * Forwards document synchronizer events to the lightweight backend host. A newly created
 * synchronizer makes the host create a matching document, and each later change is sent with the
 * synchronizer's session so the host can route it.
 */
package com.intellij.rider.lightweightBackend

import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.DocumentSynchronizerListener
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.util.lifetime.Lifetime

class RiderLightweightBackendDocumentSynchronizerListener : DocumentSynchronizerListener {
  override fun documentSynchronizerCreated(lifetime: Lifetime,
                                           synchronizer: DocumentSynchronizer) {
    RiderLightweightBackendHost.getInstance().createDocument(synchronizer)
  }

  override fun documentSynchronizerChanged(change: RdDocumentChangeBase, synchronizer: DocumentSynchronizer) {
    RiderLightweightBackendHost.getInstance().sendDocumentChange(synchronizer.session, change)
  }
}
