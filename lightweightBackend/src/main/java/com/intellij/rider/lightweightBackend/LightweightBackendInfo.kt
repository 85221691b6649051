/*
 * Per-project lightweight backend state: the rd project id, its retry counters, and an observable
 * map of documents keyed by document id.
 */
package com.intellij.rider.lightweightBackend

import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.util.reactive.ViewableMap

internal data class LightweightBackendInfo(
  val projectId: RdProjectId,
  val retryCountHolder: LightweightBackendRetryCountHolder,
  val documents: ViewableMap<RdDocumentId, LightweightBackendDocumentInfo>
)
