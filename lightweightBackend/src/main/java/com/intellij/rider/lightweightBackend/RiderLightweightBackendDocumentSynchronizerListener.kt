/*
 * Reacts to document synchronizer creation by passing each new synchronizer to the
 * RiderLightweightBackendHost instance's createDocument.
 */
package com.intellij.rider.lightweightBackend

import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.DocumentSynchronizerListener
import com.jetbrains.rd.util.lifetime.Lifetime

class RiderLightweightBackendDocumentSynchronizerListener : DocumentSynchronizerListener {

  /**
   * The lifetime parameter is not forwarded; only the synchronizer is passed on.
   */
  override fun documentSynchronizerCreated(lifetime: Lifetime, synchronizer: DocumentSynchronizer) {
    RiderLightweightBackendHost.getInstance().createDocument(synchronizer)
  }

}
