// Stand-in of the backend processes: the lightweight backend runs a typed key or an editor action it knows on its own copy
// of the document, at its text control's caret, and answers with the patch for the frontend to apply.
package com.jetbrains.rider.protocol

import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdCaret
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdLightweightBackendRequest
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdScrollingRequest
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.ScrollingKind
import com.jetbrains.rider.model.RiderTypeKeyRequestWithPatch

/** The backend's editor action that deletes the character before the caret. */
const val BACKEND_BACKSPACE = "TextControl.Backspace"

/**
 * A typed key is inserted at the caret, [BACKEND_BACKSPACE] deletes the character before it; the answer holds the document
 * change (the copy's version, then one more backend version), the new caret and, when the caret leaves the visible lines, a
 * scrolling request to it. Another action, or a request for another version than the copy's, fails; a text control or document
 * the backend does not hold is an error (an exception to the caller).
 */
internal fun LightweightBackendStandIn.execute(request: RdLightweightBackendRequest): RdResponse {
  val requestId = request.request.requestId
  val textControl = textControls[request.textControlId] ?: error("No text control ${request.textControlId} in the lightweight backend")
  val document = documents[textControl.model.documentId] ?: error("No document ${textControl.model.documentId} in the lightweight backend")
  val caretState = textControl.caret ?: error("No caret in ${request.textControlId}")
  val caret = caretState.carets.single()
  synchronized(document) {
    if (request.documentVersion != document.version)
      return RdFailureResponse("The request is for ${request.documentVersion}, the copy is at ${document.version}", requestId)
    val action = request.request.request
    val start = when {
      action is RiderTypeKeyRequestWithPatch -> caret.offset
      action is RdCallEditorActionRequest && action.actionId == BACKEND_BACKSPACE -> (caret.offset - 1).coerceAtLeast(0)
      else -> return RdFailureResponse("The lightweight backend cannot run $action", requestId)
    }
    val newText = (action as? RiderTypeKeyRequestWithPatch)?.key?.toString() ?: ""
    val old = document.version
    val change = RdDocumentChange(document.documentId, old.copy(backendVersion = old.backendVersion + 1), old, "lightweight-$requestId",
                                  start, document.text.substring(start, caret.offset), newText, false)
    document.apply(change)
    val offset = start + newText.length
    val items = mutableListOf<RdPatchItem>(change, RdCaretStateChange(
      RdCaretState(caretState.primaryCaretId, listOf(RdCaret(caret.id, offset, offset, offset)), change.newVersion), request.textControlId))
    if (!textControl.isVisible(document.text, offset)) items += RdScrollingRequest(ScrollingInfo(offset, ScrollingKind.MakeVisible), request.textControlId)
    items.filterIsInstance<RdEditorChange>().forEach { textControl.apply(it) }
    return RdSuccessResponse(RdPatch(items), requestId)
  }
}
