/*
 * Runs editor actions and typed keys synchronously against a separate lightweight backend process,
 * then applies the returned patch to the frontend editor. The public entry points build a request
 * and wrap it with the current caret state and the backend's document version. They then pass it
 * to one method that checks preconditions, sends the request on the protocol scheduler inside a
 * write action, and pumps the protocol queue until the job finishes. A failed response triggers
 * one model reload and a retry; if that also fails, a restore is scheduled and flushJob refuses
 * further requests until a latency check returns. A watchdog coroutine collects thread dumps while
 * a request is pending.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.util.PotemkinOverlayProgress
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.util.PsiUtilBase
import com.intellij.util.application
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.document.applyDocumentChange
import com.jetbrains.rd.ide.editor.applyStateTo
import com.jetbrains.rd.ide.editor.createModelCaret
import com.jetbrains.rd.ide.editor.getId
import com.jetbrains.rd.ide.editor.toScrollType
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdCaretStateChange
import com.jetbrains.rd.ide.model.RdCaretStateSnapshotBase
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdLightweightBackendRequest
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdRequestHolder
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdRetryTimestamp
import com.jetbrains.rd.ide.model.RdScrollingRequest
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.lang.ProtocolLanguageManager
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.services.RdActionsSupport
import com.jetbrains.rider.clrmd.CollectThreadDumpRequest
import com.jetbrains.rider.clrmd.requestThreadDumpForClrProcesses
import com.jetbrains.rider.document.isSandbox
import com.jetbrains.rider.environment.local.RiderLocalEnvironment
import com.jetbrains.rider.model.RiderTypeKeyRequestWithPatch
import com.jetbrains.rider.model.rdShellModel

import java.util.concurrent.TimeUnit

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.async

@Service(Service.Level.APP)
class RiderLightweightBackendExecutor(val scope: CoroutineScope) {
  /**
   * Starts as an already completed job so the first request is not refused. Only
   * scheduleLightweightBackendRestore replaces it, with a job that completes when the latency
   * check returns.
   */
  private var flushJob: Job = Job().also {
    it.complete()
  }

  companion object {
    fun getInstance(application: Application): RiderLightweightBackendExecutor =
      application.service<RiderLightweightBackendExecutor>()
    /**
     * Used as the retry timestamp of every request holder built here; both fields are
     * Long.MAX_VALUE.
     */
    val DEFAULT_RETRY = RdRetryTimestamp(Long.MAX_VALUE, Long.MAX_VALUE)
    private val logger = thisLogger()
  }

  /**
   * Post-incremented per request, so the first request id is 0 and later ids rise by one within
   * this service instance.
   */
  private var callIdCounter = 0L

  /**
   * Maps the frontend action id to its backend id and builds the action timestamp model from the
   * editor's data context. Returns true only when the backend answered with success and its patch
   * was applied.
   */
  fun executeEditorActionSynchronously(
    session: ClientAppSession,
    frontendActionId: String,
    editor: Editor,
  ): Boolean {
    // Throws if the editor has no text control id; this happens before the try block of the
    // overload below, so the exception reaches the caller.
    val textControlId = editor.getTextControlId()!!

    val backendActionId = RdActionsSupport.getInstance().getBackendActionId(frontendActionId)

    val dataContext = EditorUtil.getEditorDataContext(editor)
    val actionTimestampSetModel = ActionTimestampModelProvider.createTimestampModelSet(frontendActionId, dataContext, false)

    val req = RdCallEditorActionRequest(backendActionId, textControlId, null, actionTimestampSetModel)

    return executeEditorActionOrTypingAssistSynchronously(req, session, textControlId, editor)
  }

  /**
   * Sends a single typed character with no patch. The result has the same meaning as for editor
   * actions.
   */
  fun typeKeySynchronously(session: ClientAppSession, key: Char, editor: Editor): Boolean {
    val textControlId = editor.getTextControlId()!!

    val req = RiderTypeKeyRequestWithPatch(key, textControlId, null)

    return executeEditorActionOrTypingAssistSynchronously(req, session, textControlId, editor)
  }

  /**
   * Gathers the inputs for RdLightweightBackendRequest: caret id and model, document id and the
   * backend's version of that document. Any missing piece returns false rather than throwing.
   * Exceptions raised while building or running the request are logged as errors and also become
   * false.
   */
  private fun executeEditorActionOrTypingAssistSynchronously(
    req: RdRequest,
    session: ClientAppSession,
    textControlId: TextControlId,
    editor: Editor,
  ): Boolean {
    logger.trace { "Checking if lightweight backend is ready to synchronously execute request '$req'.." }

    val lightweightBackendHost =
      checkNotNull(session.getService(RiderLightweightBackendHost::class.java)) { "Can't find service for $session" }

    if (!lightweightBackendHost.isLightweightBackendReady(session)) {
      logger.trace { "Lightweight backend is not ready to execute request '$req', skipping.." }
      return false
    }

    val project = editor.project ?: run {
      logger.logWithTraceIfEnabled(
        "Couldn't find project, lightweight backend can't execute request for editor = $editor without project.."
      )
      return false
    }

    return try {
      val currentCaret = editor.caretModel.currentCaret
      // A caret without an id cannot be described to the backend, so the request is abandoned.
      val currentCaretId = currentCaret.getId() ?: return false
      val caretModel = currentCaret.createModelCaret()
      val document = editor.document
      // The !! throws inside the try block, so a document without a synchronizer ends as a logged
      // error and false.
      val documentSynchronizer = document.getDocumentSynchronizer(session)!!
      val documentId = documentSynchronizer.documentId
      // A null version means the backend has no state for this document yet, so nothing is sent.
      val documentVersion = lightweightBackendHost.getLightweightBackendDocumentVersion(session, project, documentId) ?: return false

      // listOfNotNull turns a null model caret into an empty list instead of a list holding null.
      val rdCaretState = RdCaretState(currentCaretId, listOfNotNull(caretModel), documentVersion)
      val requestHolder = RdRequestHolder(callIdCounter++, req, DEFAULT_RETRY)
      val request = RdLightweightBackendRequest(requestHolder, documentVersion, rdCaretState, getCurrentTime(), textControlId)
      logger.logWithTraceIfEnabled {
        "Lightweight backend is ready, executing request '$req' for lightweight backend document = '$document', documentId = $documentId, documentVersion ='$documentVersion'.."
      }

      executeEditorActionOrTypingAssistSynchronously(session, request, editor, project, documentId)
    }
    catch (e: Exception) {
      logger.error("Failed to execute request '$req' on lightweight backend", e)
      false
    }
  }

  /**
   * Both known subtypes apply their state through applyStateTo. Any other RdCaretModelChange
   * throws IllegalStateException via error(), which propagates out of applyChanges.
   */
  fun applySelection(change: RdCaretModelChange, editor: Editor) {
    when (change) {
      is RdCaretStateChange -> applyCaretStateChange(change, editor)
      is RdCaretStateSnapshotBase -> applyCaretStateSnapshot(change, editor)
      else -> error("Unexpected change type: ${change::class.simpleName}")
    }
  }

  private fun applyCaretStateSnapshot(change: RdCaretStateSnapshotBase, editor: Editor) {
    change.state.applyStateTo(editor)
  }

  private fun applyCaretStateChange(change: RdCaretStateChange, editor: Editor) {
    change.newState.applyStateTo(editor)
  }

  /**
   * Guards run in a fixed order before anything is sent: re-entrancy flag, sandbox document,
   * single caret, protocol language, readiness, backend pid, pending flush, protocol. Each failing
   * guard returns false without contacting the backend.
   */
  fun executeEditorActionOrTypingAssistSynchronously(
    session: ClientAppSession,
    request: RdLightweightBackendRequest,
    editor: Editor,
    project: Project,
    documentId: RdDocumentId,
  ): Boolean {
    val lightweightBackendHost = application.service<RiderLightweightBackendHost>()

    // The flag is true only while applyChanges applies a patch, so a request started during that
    // application is refused.
    if (lightweightBackendHost.applyingLightweightBackendResult) {
      logger.error(
        "Lightweight backend result is already being applied unexpectedly, don't apply lightweight backend result.."
      )
      return false
    }

    val document = editor.document
    if (document.isSandbox()) {
      logger.trace("Editor = $editor is sandbox, lightweight backend doesn't support it yet, skipping..")
      return false
    }

    // Only exactly one caret is accepted, since the request carries the state of the current caret
    // alone.
    if (editor.caretModel.caretCount != 1) {
      logger.trace("Editor has multiple carets, lightweight backend doesn't support it, skipping..")
      return false
    }

    val language = PsiUtilBase.getLanguageInEditor(editor, project)
    if (language == null || ProtocolLanguageManager.getInstance()?.isProtocolLanguage(language) != true) {
      logger.warn("Language'$language' isn't supported by backend")
      return false
    }

    val isLightweightBackendReady = lightweightBackendHost.isLightweightBackendReady(session)
    if (!isLightweightBackendReady) {
      logger.error("There is no lightweight session")
      return false
    }

    val lightweightBackendPid = lightweightBackendHost.getLightweightBackendPid(session) ?: run {
      logger.error("There is no pid for light weight session. Probably process is dead or wasn't started")
      return false
    }
    // An unfinished flushJob means a solution container reload was scheduled and its latency check
    // has not returned yet.
    if (!flushJob.isCompleted) {
      logger.warn("Lightweight backend is not responding right now. Cannot execute request ")
      return false
    }

    val lightweightBackendProtocol = lightweightBackendHost.getLightweightBackendProtocol(session) ?: run {
      logger.error("lightweightBackendProtocol == null")
      return false
    }
    val scheduler = lightweightBackendProtocol.scheduler.asRdDispatcher
    // Stays null if the coroutine is cancelled or throws before reaching a branch; the final
    // return maps null to false.
    var executedSuccessfully: Boolean? = null
    try {
      // The whole round trip, including the document and caret edits in applyChanges, runs inside
      // one write action on the calling thread.
      application.runWriteAction {
        // nanoTime start handed to the thread dumper so it can report elapsed milliseconds.
        val start = System.nanoTime()
        measureSyncExecutionTime {
          // Owns the lifetime of this single request. It is terminated in the finally block, so
          // the intersected lifetime ends when the call returns or when the backend solution
          // lifetime ends, whichever comes first.
          val def = LifetimeDefinition()
          try {
            val lifetime = def.lifetime
            val lightweightBackendSolutionLifetime = lightweightBackendHost.getLightweightBackendSolutionLifetime(session)
            val lightweightBackendRequestLifetime = lifetime.intersect(lightweightBackendSolutionLifetime)
            // UNDISPATCHED runs the body on the current thread up to its first suspension, so the
            // dumper is launched and the request is sent before pumping starts.
            val job = lightweightBackendRequestLifetime.coroutineScope.async(
              scheduler.asCoroutineDispatcher, start = CoroutineStart.UNDISPATCHED
            ) {
              // A single-thread slice of the IO dispatcher keeps the blocking dump calls off the
              // protocol scheduler and runs them one at a time.
              val threadDumperJob = launch(Dispatchers.IO.limitedParallelism(1)) {
                runThreadDumper(lightweightBackendPid, start)
              }

              logger.trace("Executing '$request' editor action for lightweight backend synchronously...")
              // First attempt with isRetryAttempt = false, which allows at most one
              // reload-and-retry inside executeLightweightBackendRequest.
              when (val result = executeLightweightBackendRequest(lightweightBackendHost, session, lifetime, request, project, false)) {
                is RdSuccessResponse -> {
                  logger.info("Got success response from lightweight backend, response = '$result'")
                  applyChanges(result.patch, lightweightBackendHost, editor, session, project, documentId, request)
                  executedSuccessfully = true
                }

                else -> {
                  val failedMessage = "Failed to execute lightweight backend request, even after reloading lightweight backend models on retry. Got ${result::class.simpleName} response from lightweight backend, response = '$result'."
                  logger.error(failedMessage)
                  // Restore is scheduled only after the retry path has already been used up, so a
                  // single bad response can lead to a solution or process reload.
                  scheduleLightweightBackendRestore(lightweightBackendHost, project, failedMessage, lightweightBackendProtocol)
                  executedSuccessfully = false
                }
              }

              logger.info("Cancelling thread dumper job, since request with id = ${request.request.requestId} was finished")
              // Stops the watchdog on both branches. If the body throws instead, the dumper is a
              // child of this async job and is cancelled with it.
              threadDumperJob.cancel()
            }

            // The overlay appears only after 300 ms, so short requests block the editor without
            // any visible progress UI.
            val overlay = PotemkinOverlayProgress(editor.component)
            try {
              overlay.delayInMillis = 300
              // The block returns true while the job is still running, and it is re-evaluated on
              // each pump.
              scheduler.pumpProtocolQueue {
                overlay.interact()
                if (overlay.isCanceled || !lightweightBackendHost.isLightweightBackendReady(session)) {
                  // A cancel from the overlay, or the backend becoming not ready mid-request,
                  // cancels the job. executedSuccessfully then stays null and the method returns
                  // false.
                  job.cancel()
                }
                !job.isCompleted
              }
            }
            finally {
              Disposer.dispose(overlay)
            }
          }
          finally {
            def.terminate()
          }
        }
      }
    }
    catch (cancelledException: ProcessCanceledException) {
      // A ProcessCanceledException from the write action or pumping is logged as an error. The
      // result stays whatever the coroutine recorded, which is false if it never finished.
      getLogger().error("Synchronous call to lightweight backend for '$request' request was cancelled by timeout")
    }
    catch (e: Exception) {
      getLogger().debug("Lightweight backend couldn't execute request '$request'", e)
    }

    return executedSuccessfully ?: false
  }

  /**
   * Applies patch items in order under the applyingLightweightBackendResult flag. A null patch
   * counts as success with nothing to apply.
   */
  private fun applyChanges(
    patch: RdPatch?,
    lightweightBackendHost: RiderLightweightBackendHost,
    editor: Editor,
    session: ClientAppSession,
    project: Project,
    documentId: RdDocumentId,
    request: RdLightweightBackendRequest,
  ) {
    if (patch == null) {
      logger.info("Lightweight backend changes were null, finishing...")
      return
    }

    lightweightBackendHost.usingTrueFlag(RiderLightweightBackendHost::applyingLightweightBackendResult) {
      for (change: RdPatchItem in patch.changes) {
        logger.info("Applying change='$change' from lightweight backend result to editor=$editor..")
        when (change) {
          is RdDocumentChange -> {
            val frontendDocument = editor.document
            // The frontend document is edited first, then the backend version is recorded, so the
            // next request's documentVersion matches the text just applied.
            applyDocumentChange(change, frontendDocument)
            lightweightBackendHost.applyDocumentVersion(change, session, project, documentId)
          }

          is RdCaretModelChange -> {
            applySelection(change, editor)
          }

          is RdScrollingRequest -> {
            // Scrolling is applied only when it targets the editor that sent the request; continue
            // skips just this item and keeps applying the rest.
            if (change.editorId != request.textControlId) {
              logger.warn("Got scrolling request for another editor: ${change.editorId}, skipping scrolling for editor = ${request.textControlId}..")
              continue
            }
            applyScrolling(change.info, editor)
          }

          else -> logger.info("Not supported patch change: '${change::class.simpleName}'")
        }
      }
    }
    logger.info("Applied lightweight backend changes successfully, finishing...")
  }

  /**
   * Makes at most two attempts. For example, the first call throws, reloadLightweightBackendModels
   * returns true, and the method recurses with isRetryAttempt = true. If that call throws too, it
   * returns RdFailureResponse without reloading again. On a retry attempt, a non-success response
   * is returned unchanged.
   */
  private suspend fun executeLightweightBackendRequest(
    lightweightBackendHost: RiderLightweightBackendHost,
    session: ClientAppSession,
    lifetime: Lifetime,
    request: RdLightweightBackendRequest,
    project: Project,
    isRetryAttempt: Boolean,
  ): RdResponse {
    if (isRetryAttempt) {
      logger.logWithTraceIfEnabled("Retrying to execute lightweight backend request...")
    }
    else {
      logger.logWithTraceIfEnabled("Executing lightweight backend request for the first time...")
    }

    val result = try {
      lightweightBackendHost.executeEditorActionOrTypingAssist(session, lifetime, request)
    }
    catch (e: ProcessCanceledException) {
      // Cancellation is rethrown so that cancelling the job is never treated as a backend failure
      // and retried.
      throw e
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      val failedMessage = "Backend exception happened during lightweight backend request execution: ${e.message}."
      logger.error(failedMessage, e)
      if (isRetryAttempt || !lightweightBackendHost.reloadLightweightBackendModels(project, failedMessage)) {
        return RdFailureResponse(failedMessage, request.request.requestId)
      }
      else {
        return executeLightweightBackendRequest(lightweightBackendHost, session, lifetime, request, project, isRetryAttempt = true)
      }
    }

    // On the first attempt, a failure or retry response triggers a reload and retry. If the reload
    // fails, or the response has any other non-success type, it is converted to RdFailureResponse
    // carrying the same request id.
    if (result !is RdSuccessResponse && !isRetryAttempt) {
      if (result is RdFailureResponse) {
        val message = "Got failure response from lightweight backend."
        if (lightweightBackendHost.reloadLightweightBackendModels(project, message)) {
          return executeLightweightBackendRequest(lightweightBackendHost, session, lifetime, request, project, isRetryAttempt = true)
        }
      }

      if (result is RdRetryResponse) {
        val message =
          "Got retry response from lightweight backend, but lightweight backend is supposed to be always ready to execute action."
        if (lightweightBackendHost.reloadLightweightBackendModels(project, message)) {
          return executeLightweightBackendRequest(lightweightBackendHost, session, lifetime, request, project, isRetryAttempt = true)
        }
      }

      val failureMessage = "Unexpected response from lightweight backend: ${result::class.simpleName}"
      return RdFailureResponse(failureMessage, request.request.requestId)
    }

    return result
  }

  /**
   * Escalates through three steps: solution container reload, then process reload, then disabling
   * the lightweight backend. Only the first step sets flushJob.
   */
  private fun scheduleLightweightBackendRestore(
    lightweightBackendHost: RiderLightweightBackendHost,
    project: Project,
    reason: String,
    lightweightBackendProtocol: IProtocol,
  ) {
    logger.info("Trying to schedule solution container reload for lightweight backend...")
    if (lightweightBackendHost.scheduleReloadLightweightBackendSolutionContainer(project, reason)) {
      logger.info("Successfully scheduled solution container reload for lightweight backend")
      // New synchronous requests are rejected until the backend answers this latency check
      flushJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        // Runs undispatched on the service scope; flushJob completes once this suspending call
        // returns.
        lightweightBackendProtocol.rdShellModel.syncImpulseToCheckLatency.startSuspending(Unit)
      }
    }
    else {
      logger.info(
        "Couldn't schedule solution container reload for lightweight backend, trying to schedule lightweight backend process reload.."
      )
      if (lightweightBackendHost.scheduleLightweightBackendProcessReload(project, reason)) {
        logger.info("Successfully scheduled lightweight backend process reload")
      }
      else {
        logger.info("Couldn't schedule lightweight backend process reload, disabling lightweight backend..")
        lightweightBackendHost.disableLightweightBackend()
      }
    }
  }

  /**
   * Scrolls to the logical position of docOffset when one is given, otherwise to the caret, using
   * the scroll type mapped from the request's kind.
   */
  private fun applyScrolling(scrollingRequest: ScrollingInfo, editor: Editor) {
    logger.trace { "Applying lightweight backend scrolling to ($scrollingRequest)" }

    val offset = scrollingRequest.docOffset
    val scrollType = toScrollType(scrollingRequest.kind)

    if (offset != null) {
      val pos = editor.offsetToLogicalPosition(offset)
      editor.scrollingModel.scrollTo(pos, scrollType)
    }
    else {
      editor.scrollingModel.scrollToCaret(scrollType)
    }
  }

  // Dumps the backend threads every 500 ms while the request is still running
  private suspend fun CoroutineScope.runThreadDumper(
    lightweightBackendPid: Long,
    start: Long,
  ) {
    // Failures inside the dump loop are logged here instead of propagating into the request
    // coroutine that launched the dumper.
    runCatching {
      val dumpDir = RiderLocalEnvironment.backendThreadDumpDir
        .resolve("LightweightBackend_$lightweightBackendPid")
      while (isActive) {
        // The first dump comes only after 500 ms, so requests that finish sooner never produce a
        // dump.
        delay(500.milliseconds)
        val executionTime = getExecutionTimeMs(start)
        val reason = "There is no response for $executionTime milliseconds from lightweight backend: $lightweightBackendPid. Dump threads"
        logger.warn(reason)
        val request = CollectThreadDumpRequest.automaticDiagnosticsSuppressThrottling(reason)
        val dumpInfo = requestThreadDumpForClrProcesses(request, lightweightBackendPid, dumpDir)
        // The dump call can take a while; if the request finished meanwhile, the coroutine stops
        // here without logging the dump.
        ensureActive()
        if (dumpInfo != null) {
          val message = "$reason. Check ThreadDumps: ${dumpInfo.file.absolutePath}"
          // Elapsed time is re-read after the dump. For example, 5200 ms is logged as an error,
          // while 800 ms is logged as a warning.
          if (getExecutionTimeMs(start) >= 5000) {
            logger.error(message)
          }
          else {
            logger.warn(message)
          }
        }
      }
    }.getOrLogException(logger)
  }

  /**
   * Converts elapsed nanoTime to whole milliseconds, truncating; for example, 1,500,400,000 ns
   * gives 1500.
   */
  private fun getExecutionTimeMs(start: Long): Long {
    val duration = System.nanoTime() - start
    return TimeUnit.NANOSECONDS.toMillis(duration)
  }

  /**
   * Uses wall-clock time around the whole block, including pumping and patch application, and logs
   * it only at debug level.
   */
  private fun measureSyncExecutionTime(block: () -> Unit) {
    val startTime = System.currentTimeMillis()
    block()
    val executionTime = System.currentTimeMillis() - startTime
    getLogger().debug("Synchronous call to lightweight backend took: '$executionTime' milliseconds")
  }

  private fun getLogger(): Logger = Logger.getInstance(RiderLightweightBackendExecutor::class.java)
}
