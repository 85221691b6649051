// Stand-in of the protocol's generated models: requests to a backend and its responses.
package com.jetbrains.rd.ide.model

interface RdRequest

data class RdCallEditorActionRequest(
  val actionId: String,
  val textControlId: TextControlId,
  val patch: RdPatch?,
  val timestamps: ActionTimestampSetModel?,
) : RdRequest

/** The action that a request comes from, and when it was invoked. */
data class ActionTimestampSetModel(val actionId: String, val timestamp: Long)

data class RdRetryTimestamp(val retryUntil: Long, val deadline: Long)

data class RdRequestHolder(val requestId: Long, val request: RdRequest, val retry: RdRetryTimestamp)

interface RdResponse

data class RdSuccessResponse(val patch: RdPatch?, val requestId: Long) : RdResponse

data class RdFailureResponse(val message: String, val requestId: Long) : RdResponse

data class RdRetryResponse(val requestId: Long) : RdResponse

data class RdPatch(val changes: List<RdPatchItem>)
