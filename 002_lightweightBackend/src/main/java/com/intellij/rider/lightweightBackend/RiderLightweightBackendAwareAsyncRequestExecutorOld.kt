/*
 * Extends the old frontend request executor so that one class serves both kinds of client session.
 * On a lightweight session it admits only patch-apply and phantom requests, rejects
 * backend-initiated changes, and compares patches directly. On a regular session, each backend
 * result, retry or failure is handled inside a non-textual accumulating patch session opened on
 * the linked lightweight session. Anything that handling changed there is then submitted to the
 * lightweight session's executor as a FrontendApplyPatchRequest.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchWithMetadata
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rd.ide.requests.speculativelyEquals
import com.jetbrains.rdclient.editorActions.cwm.PhantomCallEditorActionRequest
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.rdclient.requests.FrontendApplyPatchRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutorOld
import com.jetbrains.rdclient.requests.FrontendAsyncRequestWithImmediateResult
import com.jetbrains.rdclient.requests.FrontendRebaseSession

import java.lang.invoke.MethodHandles

class RiderLightweightBackendAwareAsyncRequestExecutorOld(session: ClientAppSession) : FrontendAsyncRequestExecutorOld(session) {

  companion object {
    private val LOG = Logger.getInstance(RiderLightweightBackendAwareAsyncRequestExecutorOld::class.java)
  }

  override fun allowPumpProtocolUnderCurrentModality() {
    // Lightweight sessions delegate modality permission to the application-level
    // permitted-modalities service instead of the inherited behaviour.
    if (session.isLightweightBackendAppSession) {
      application.service<RiderLightweightBackendPermittedModalitiesImpl>().allowPumpProtocolUnderCurrentModality()
    }
    else {
      super.allowPumpProtocolUnderCurrentModality()
    }
  }

  override suspend fun backendChanged(patchWithMetadata: RdPatchWithMetadata) {
    with(patchWithMetadata.patch) {
      // On a lightweight session, a patch carrying any change, expected item version or updated
      // item version is logged as an error and dropped before reaching the base handler; a patch
      // with none of these passes through.
      if (session.isLightweightBackendAppSession &&
          (changes.isNotEmpty() ||
           expectedItemVersions.isNotEmpty() ||
           updatedItemVersions.isNotEmpty())) {
        LOG.error("Lightweight backend isn't supposed to initiate changes")
        return
      }
    }
    super.backendChanged(patchWithMetadata)
  }

  override fun submitRequest(request: FrontendAsyncRequest) {
    if (session.isLightweightBackendAppSession &&
        request !is FrontendApplyPatchRequest &&
        request !is PhantomCallEditorActionRequest &&
        request !is RiderLightweightBackendExecutor.PhantomTypeKeyRequest) {
      LOG.error("Unexpected request type: ${request.javaClass.name} to lightweight backend")
      // A rejected request is cancelled rather than left pending, and it never reaches the base
      // executor.
      request.status.cancel()
      return
    }

    super.submitRequest(request)
  }

  override fun speculativelyEquals(
    speculatedPatch: RdPatch,
    backendPatch: RdPatch?,
    request: FrontendAsyncRequestWithImmediateResult,
    isBatchMode: Boolean
  ): SpeculativelyEqualsResult {
    // lightweight sessions compare the patches directly, with the batch mode flag inverted
    if (!session.isLightweightBackendAppSession) {
      return super.speculativelyEquals(speculatedPatch, backendPatch, request, isBatchMode)
    }

    val originalFeatureIsBatchMode = !isBatchMode
    return speculatedPatch.speculativelyEquals(backendPatch, originalFeatureIsBatchMode)
  }

  override fun handleBackendResult(
    request: FrontendAsyncRequest,
    response: RdSuccessResponse,
    rebaseSession: FrontendRebaseSession,
    delta: Long,
    isBatchMode: Boolean
  ): Int {

    if (!session.isLightweightBackendAppSession) {
      var result: Int? = null

      // The !! assumes a lightweight session is linked to this regular session; if none is linked,
      // this line throws.
      val lightweightAppSession = getLightweightAppSession(session)!!
      // changes made on the lightweight session while handling the result are forwarded to it
      val nonMatchedChangesRequest = recordLightweightBackendChanges(lightweightAppSession) {
        // The result is captured in a var because the block returns Unit. If super throws,
        // runCatching inside the recorder only logs the exception, result stays null, and the
        // result!! below throws after any recorded changes have been sent.
        result = super.handleBackendResult(request, response, rebaseSession, delta, isBatchMode)
      }

      nonMatchedChangesRequest?.let {
        sendNonMatchedChangesToLightweightBackend(lightweightAppSession, it)
      }

      return result!!
    }

    return super.handleBackendResult(request, response, rebaseSession, delta, isBatchMode)
  }

  override fun handleRetry(request: FrontendAsyncRequest, response: RdRetryResponse) {
    if (!session.isLightweightBackendAppSession) {
      // Same recording and forwarding as in handleBackendResult, with no return value to carry
      // out.
      val lightweightAppSession = getLightweightAppSession(session)!!

      val nonMatchedChangesRequest = recordLightweightBackendChanges(lightweightAppSession) {
        super.handleRetry(request, response)
      }

      nonMatchedChangesRequest?.let {
        sendNonMatchedChangesToLightweightBackend(lightweightAppSession, it)
      }

      return
    }

    return super.handleRetry(request, response)
  }

  private fun sendNonMatchedChangesToLightweightBackend(
    lightweightAppSession: ClientAppSession,
    nonMatchedChangesRequest: FrontendApplyPatchRequest
  ) {
    LOG.debug("Sending not matched changes to lightweight backend...")
    // Hands the request to the executor registered for the lightweight session, not to this
    // instance.
    FrontendAsyncRequestExecutorOld.getInstance(lightweightAppSession).submitRequest(nonMatchedChangesRequest)
  }

  override fun handleFailure(
    response: RdFailureResponse,
    request: FrontendAsyncRequest,
    rebaseSession: FrontendRebaseSession,
    delta: Long
  ) {
    if (!session.isLightweightBackendAppSession) {
      val lightweightAppSession = getLightweightAppSession(session)!!
      val nonMatchedChangesRequest = recordLightweightBackendChanges(lightweightAppSession) {
        super.handleFailure(response, request, rebaseSession, delta)
      }
      nonMatchedChangesRequest?.let {
        sendNonMatchedChangesToLightweightBackend(lightweightAppSession, it)
      }

      return
    }

    return super.handleFailure(response, request, rebaseSession, delta)
  }

  /**
   * Runs block with the lightweight session's patch-engine change scope active inside an
   * accumulating session, then builds and clears the accumulated patch. It returns the patch
   * wrapped in an apply request, or null when the patch has no changes, features or item versions.
   */
  private fun recordLightweightBackendChanges(
    lightweightAppSession: ClientAppSession,
    block: () -> Unit
  ): FrontendApplyPatchRequest? {
    assert(lightweightAppSession.isLightweightBackendAppSession) { "!lightweightAppSession.isLightweightBackendAppSession" }

    val patchEngine = FrontendPatchEngineHost.getInstance(lightweightAppSession).engine
    val description = "Recording changes difference between lightweight and full backends"
    // This is only a soft assertion, so execution continues even when another patch is already
    // active.
    patchEngine.softAssertThereIsNoActivePatch("recordChanges must no be called under another patch, because it leads to recording and " +
                                               " sending the same patch multiple times")
    // The forced cleanup below runs only if no patch was active before this call, so an outer
    // patch opened by a caller is never closed here.
    val hasActivePatch = patchEngine.hasActivePatch
    val patch = try {
      patchEngine.openAccumulatingSession(textual = false, description).use {
        // exceptions from block are logged, the patch is built anyway
        runCatching {
          it.session.changeScope.run {
            block()
          }
        }.getOrLogException(Logger.getInstance(MethodHandles.lookup().lookupClass()))

        it.session.buildPatchAndClear()
      }
    }
    finally {
      // Close forcibly unclosed accumulating sessions
      if (!hasActivePatch && patchEngine.hasActivePatch) {
        Logger.getInstance(PatchEngine::class.java).error("There are unclosed accumulating sessions after recordChanges. Close them forcibly")
        // Closes sessions one at a time until none remain, which covers sessions opened inside
        // block and left open.
        while (patchEngine.hasActivePatch) {
          patchEngine.closeCurrentSession("Wrong dispose ordering: $description")
        }
      }
    }

    if (patch.isEmptyPatch()) {
      return null
    }

    return FrontendApplyPatchRequest(patch, lightweightAppSession, null)
  }

  /**
   * A patch counts as empty only when all four collections are empty; in that case the caller
   * returns null instead of a request that would do nothing.
   */
  private fun RdPatch.isEmptyPatch(): Boolean =
    changes.isEmpty()
    && features.isEmpty()
    && expectedItemVersions.isEmpty()
    && updatedItemVersions.isEmpty()

}
