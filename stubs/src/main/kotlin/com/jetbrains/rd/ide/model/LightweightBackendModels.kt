// Stand-in of the protocol's generated models of the lightweight backend: its solution extension, the
// model bound to its solution, and the models of the documents mirrored into it.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap

/** Tells the lightweight backend where the full backend's solution lies. */
class RiderLightweightBackendSolutionExtension : SolutionExtension() {
  val fullBackendSolutionDirectory = OptProperty<RdPath>()
  val fullBackendSolutionFileLocation = OptProperty<RdPath>()
}

class RiderLightweightBackendModel {
  /** Set by the backend once it has opened the solution. */
  val isReady = OptProperty<Boolean>()
  val documents = ViewableMap<RdDocumentId, RiderLightweightBackendDocumentModel>()
  val textControls = ViewableMap<TextControlId, RdLightweightBackendTextControlModel>()
  val executeEditorActionOrTypingAssist = RdCall<RdLightweightBackendRequest, RdResponse>()
}

val Solution.riderLightweightBackendModel: RiderLightweightBackendModel
  get() = getOrCreateExtension(RiderLightweightBackendModel::class.java) { RiderLightweightBackendModel() }

class RiderLightweightBackendDocumentModel(val documentId: RdDocumentId, val path: String?) {
  val documentChanged = Signal<RdDocumentChangeBase>()
}

data class RdLightweightBackendRequest(
  val request: RdRequestHolder,
  val documentVersion: RdDocumentVersion,
  val caretState: RdCaretState,
  val timestamp: Long,
  val textControlId: TextControlId,
)
