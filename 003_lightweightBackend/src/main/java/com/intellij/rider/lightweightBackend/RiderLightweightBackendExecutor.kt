/*
 * Sends one editor action or typed key to a separate lightweight backend process and blocks the
 * calling thread inside a write action until that backend answers, then applies the returned patch
 * of document edits, caret state and scrolling to the editor. The two public entry points build
 * the protocol request, add the caret state, document version, current time and text control id,
 * and hand it to the main executor. The executor checks a series of preconditions, starts a
 * coroutine on the protocol's dispatcher, and pumps the protocol queue until that coroutine
 * completes; meanwhile a second coroutine dumps the backend's threads every half second. Shared
 * state is the call id counter and flushJob, which after a failed call holds a latency check and
 * turns away new requests until it ends.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.util.PotemkinOverlayProgress
import com.intellij.openapi.util.use
import com.intellij.psi.util.PsiUtilBase
import com.intellij.util.application
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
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
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdLightweightBackendRequest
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
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The platform creates one instance per application and injects scope, which outlives single
 * requests and owns the latency-check job started after a failed call.
 */
@Service(Service.Level.APP)
public class RiderLightweightBackendExecutor(public val scope: CoroutineScope) {

    public companion object {

        /**
         * Returns the application-level instance, so every caller shares the same flushJob and
         * call id counter.
         */
        public fun getInstance(application: Application): RiderLightweightBackendExecutor {
            return application.service<RiderLightweightBackendExecutor>()
        }

        private val logger = thisLogger()

        /**
         * Both fields are Long.MAX_VALUE; every request holder built in this class carries this
         * value.
         */
        public val DEFAULT_RETRY: RdRetryTimestamp = RdRetryTimestamp(Long.MAX_VALUE, Long.MAX_VALUE)
    }

    /**
     * Starts as an already completed job so the check in the main executor lets the first request
     * through; it is replaced only when a request throws.
     */
    private var flushJob: Job = Job().also { it.complete() }

    /**
     * Maps the frontend action id to the backend one and timestamps it with the editor's data
     * context; the non-null assertion throws if the editor has no text control id.
     */
    public fun executeEditorActionSynchronously(session: ClientAppSession, frontendActionId: String, editor: Editor): Boolean {
        val textControlId = editor.getTextControlId()!!
        val backendActionId = RdActionsSupport.getInstance().getBackendActionId(frontendActionId)
        val dataContext = EditorUtil.getEditorDataContext(editor)
        val timestamped = ActionTimestampModelProvider.createTimestampModelSet(frontendActionId, dataContext, false)
        val req = RdCallEditorActionRequest(backendActionId, textControlId, null, timestamped)
        return executeEditorActionOrTypingAssistSynchronously(req, session, textControlId, editor)
    }

    /**
     * Wraps the typed character in a type-key request for the editor's text control; the patch
     * field is left null.
     */
    public fun typeKeySynchronously(session: ClientAppSession, key: Char, editor: Editor): Boolean {
        val textControlId = editor.getTextControlId()!!
        val typeKeyRequest = RiderTypeKeyRequestWithPatch(key, textControlId, null)
        return executeEditorActionOrTypingAssistSynchronously(typeKeyRequest, session, textControlId, editor)
    }

    /**
     * Returns false when the backend is not ready or the current caret has no id, and throws if
     * the session has no host service.
     */
    private fun executeEditorActionOrTypingAssistSynchronously(req: RdRequest, session: ClientAppSession, textControlId: TextControlId, editor: Editor): Boolean {
        val lightweightBackendHost = session.getService(RiderLightweightBackendHost::class.java)
            ?: throw IllegalStateException("Can't find service for $session")

        if (!lightweightBackendHost.isLightweightBackendReady(session)) return false

        // Only the current caret is sent; editors with more than one caret are turned away later
        // by the main executor.
        val caret = editor.caretModel.currentCaret
        val currentCaretId = caret.getId() ?: return false
        val caretSelectionRdBase = createModelCaret(caret)
        val document = editor.document

        // The non-null assertion throws if the document has no synchronizer for this session, and
        // the version is cast to the concrete document version type.
        val documentSynchronizer = document.getDocumentSynchronizer(session)
        val caretState = RdCaretState(
            currentCaretId,
            listOfNotNull(caretSelectionRdBase),
            documentSynchronizer!!.version as RdDocumentVersion
        )

        // callIdCounter is post-incremented, so the first request carries id 0, the next 1, and so
        // on.
        val request = RdLightweightBackendRequest(
            RdRequestHolder(callIdCounter++, req, DEFAULT_RETRY),
            caretState,
            getCurrentTime(),
            textControlId
        )

        return executeEditorActionOrTypingAssistSynchronously(session, request, editor)
    }


    private var callIdCounter = 0L

    /**
     * Snapshots and incremental changes both end in applyStateTo; any other change type throws
     * IllegalStateException through error.
     */
    public fun applySelection(change: RdCaretModelChange, editor: Editor) {
        when (change) {
            is RdCaretStateChange -> applyCaretStateChange(change, editor)
            is RdCaretStateSnapshotBase -> applyCaretStateSnapshot(change, editor)
            else -> error("Unexpected change type: ${change::class.simpleName}")
        }
    }

    /**
     * Applies the full caret state carried by the snapshot.
     */
    private fun applyCaretStateSnapshot(
        change: RdCaretStateSnapshotBase,
        editor: Editor
    ) {
        change.state.applyStateTo(editor)
    }

    /**
     * Applies only the new state; the previous state in the change is not consulted.
     */
    private fun applyCaretStateChange(
        change: RdCaretStateChange,
        editor: Editor
    ) {
        change.newState.applyStateTo(editor)
    }

    /**
     * Returns true only after a success response whose patch was null or applied without error;
     * every failed precondition, failure response, exception or cancellation returns false.
     */
    public fun executeEditorActionOrTypingAssistSynchronously(
        session: ClientAppSession,
        request: RdLightweightBackendRequest,
        editor: Editor
    ): Boolean {

        val document = editor.document
        //fixme sandbox document?
        if (document.isSandbox()) {
            return false
        }

        // The returns inside this block leave the whole method, so a missing project, several
        // carets or an unsupported language all yield false.
        run {
            val project = editor.project ?: return false

            //fixme multi caret?
            if (editor.caretModel.caretCount != 1) return false

            val language = PsiUtilBase.getLanguageInEditor(editor, project)

            // A missing language manager makes the comparison with true fail as well, so that case
            // is treated as an unsupported language.
            if (language == null || ProtocolLanguageManager.getInstance()?.isProtocolLanguage(language) != true) {
                logger.warn("Language'$language' isn't supported by backend")
                return false
            }
        }

        // The readiness and protocol checks use the application-level host, while the patch guard
        // below uses the host registered on the session.
        val lightweightBackendHost = application.service<RiderLightweightBackendHost>()

        if (!lightweightBackendHost.isLightweightBackendReady(session)) {
            logger.error("There is no lightweight session")
            return false
        }

        val lightweightBackendPid = lightweightBackendHost.getLightweightBackendPid(session)
        if (lightweightBackendPid == null) {
            logger.error("There is no pid for light weight session. Probably process is dead or wasn't started")
            return false
        }

        // While the latency check launched after a failed call is still running, every new request
        // is rejected here.
        if (!flushJob.isCompleted) {
            logger.warn("Lightweight backend is not responding right now. Cannot execute request ")
            return false
        }

        val lightweightBackendProtocol = lightweightBackendHost.getLightweightBackendProtocol(session) ?: run {
            logger.error("lightweightBackendProtocol == null")
            return false
        }

        // The request coroutine runs on the protocol's scheduler, which is what pumpProtocolQueue
        // drives below.
        val rdDispatcher = lightweightBackendProtocol.scheduler.asRdDispatcher

        // Stays null when no failure or success response arrives, for instance on cancellation; it
        // becomes false on return.
        var executedSuccessfully: Boolean? = null

        try {
            // The whole wait, including pumping, happens while the calling thread holds the write
            // lock, so patch edits can be applied directly.
            application.runWriteAction {

                // Monotonic start time used by the thread dumper to report how long the backend
                // has been silent.
                val start = System.nanoTime()

                measureSyncExecutionTime {
                    // Owns the coroutine scope of the request; terminating it in finally stops
                    // anything still running.
                    val backendLifetimeDef = LifetimeDefinition()
                    try {
                        val backendLifetime = backendLifetimeDef.lifetime
                        // UNDISPATCHED runs the body on this thread until its first suspension, so
                        // the dumper is launched and the request sent before pumping starts.
                        val job = backendLifetime.coroutineScope.async(rdDispatcher.asCoroutineDispatcher, CoroutineStart.UNDISPATCHED) {
                            // A child of job, so it ends when job completes or is cancelled.
                            // limitedParallelism(1) keeps dumps for one request from overlapping.
                            val threadDumperJob = launch(Dispatchers.IO.limitedParallelism(1)) {
                                runThreadDumper(this, lightweightBackendPid, start)
                            }
                            logger.debug("Executing '$request'editor action for lightweight backend synchronously...")

                            // Cancellation is rethrown so an overlay cancel or lifetime end stops
                            // the loop; any other exception is logged, starts a latency ping in
                            // the service scope and yields null.
                            suspend fun Lifetime.executeRequest(): RdResponse? {
                                return try {
                                    logger.debug("Executing '$request'editor action for lightweight backend synchronously...")
                                    lightweightBackendHost.executeEditorActionOrTypingAssist(session, this, request)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    logger.error("Failed to execute request '$request'", e)
                                    // Launched in the service scope rather than the request
                                    // lifetime, so it outlives this call; flushJob stays
                                    // incomplete until the ping finishes.
                                    flushJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                                        lightweightBackendProtocol.rdShellModel.syncImpulseToCheckLatency.startSuspending(Unit)
                                    }
                                    null
                                }
                            }

                            // Retry responses and any other result, including the null returned
                            // after an exception, send the request again; only failure and success
                            // reach the break.
                            while (true) {
                                val response = backendLifetime.executeRequest()

                                when (response) {
                                    is RdFailureResponse -> {
                                        logger.error("Got failure response from lightweight backend with '${response.message}', finishing...")
                                        executedSuccessfully = false
                                    }
                                    is RdRetryResponse -> {
                                        logger.warn("Got retry response from lightweight backend with '${response.message}', trying again...")
                                        continue
                                    }
                                    is RdSuccessResponse -> {
                                        logger.info("Got success response from lightweight backend, trying to apply changes from backend...")
                                        executedSuccessfully = true

                                        // A success with a null patch still counts as success,
                                        // with nothing applied.
                                        val patch = response.patch
                                        if (patch != null) {

                                            val sessionLightweightBackendHost = session.getService(RiderLightweightBackendHost::class.java)
                                                ?: throw IllegalStateException("Can't find service for $session")

                                            // The session flag is set while a patch is applied and
                                            // reset in finally; finding it already set marks the
                                            // call as failed without touching the editor.
                                            if (!sessionLightweightBackendHost.applyingLightweightBackendResult) {
                                                require(!sessionLightweightBackendHost.applyingLightweightBackendResult)
                                                sessionLightweightBackendHost.applyingLightweightBackendResult = true
                                                try {
                                                    // Changes are applied in the order the backend sent
                                                    // them, so a caret or scroll item sees the document
                                                    // edits that came before it.
                                                    for (item in patch.changes) {
                                                        when (item) {
                                                            is RdDocumentChange -> PatchEngineDocumentSynchronizer.applyDocumentChange(item, editor.document)
                                                            is RdCaretModelChange -> applySelection(item, editor)
                                                            is RdScrollingRequest -> {
                                                                // Leaving the coroutine here keeps any changes
                                                                // already applied and leaves executedSuccessfully
                                                                // true, as set before the patch was read.
                                                                if (item.editorId != request.textControlId) {
                                                                    logger.error("Got scrolling request for another editor: ${item.editorId}, skipping scrolling for editor = ${request.textControlId}..")
                                                                    threadDumperJob.cancel()
                                                                    return@async
                                                                }
                                                                applyScrolling(item.info, editor)
                                                            }
                                                            else -> logger.warn("Not supported patch change at the moment: '${item::class.simpleName}'")
                                                        }
                                                    }
                                                } catch (e: Exception) {
                                                    // The flag is marked false and the exception
                                                    // rethrown, so the coroutine ends failed and pumping
                                                    // stops.
                                                    logger.error("Failed to apply changes from lightweight backend for '$request'", e)
                                                    executedSuccessfully = false
                                                    throw e
                                                } finally {
                                                    sessionLightweightBackendHost.applyingLightweightBackendResult = false
                                                }
                                                logger.info("Applied backend changes successfully, finishing...")
                                            } else {
                                                logger.error("Lightweight backend result is already being applied, which is unexpected, finishing..")
                                                executedSuccessfully = false
                                            }
                                        } else {
                                            logger.info("Backend changes were null, finishing...")
                                        }
                                    }
                                    else -> continue
                                }

                                break
                            }

                            // Stops periodic dumps once a response has been handled; the lifetime
                            // termination below covers the early-exit paths.
                            threadDumperJob.cancel()
                        }

                        // The overlay shows on the editor component only if the wait passes 300
                        // ms, and use closes it when pumping returns.
                        PotemkinOverlayProgress(editor.component).use {
                            it.setDelayInMillis(300)
                            rdDispatcher.pumpProtocolQueue {
                                it.interact()
                                if (it.isCanceled) {
                                    // A cancel from the overlay cancels the request coroutine.
                                    // Pumping continues until job reports completion.
                                    job.cancel()
                                }
                                // Pumping goes on while this is true, that is, while the request
                                // coroutine is still running.
                                job.isCompleted.not()
                            }
                        }
                    } finally {
                        // Terminating the lifetime cancels its coroutine scope, which stops job
                        // and the thread dumper if either is still running.
                        backendLifetimeDef.terminate()
                    }
                }
            }
        } catch (cancelledException: ProcessCanceledException) {
            // The message ties the cancellation to a timeout; executedSuccessfully keeps whatever
            // value it had when the exception was thrown.
            getLogger().error("Synchronous call to lightweight backend for '$request' request was cancelled by timeout")
        } catch (e: Exception) {
            // Other exceptions, including one rethrown from patch application, are logged only at
            // debug level here.
            getLogger().debug("Lightweight backend couldn't execute request '$request'", e)
        }
        // A null result, meaning no conclusive response, is reported as false.
        return executedSuccessfully ?: false
    }

    /**
     * With a document offset, scrolls to its logical position; without one, scrolls to the caret
     * using the same scroll kind.
     */
    private fun applyScrolling(scrollingRequest: ScrollingInfo, editor: Editor) {
        if (logger.isTraceEnabled) logger.trace("Applying lightweight backend scrolling to ($scrollingRequest)")
        val position = scrollingRequest.docOffset?.let { editor.offsetToLogicalPosition(it) }
        val scrollType = scrollingRequest.kind.toScrollType()
        if (position != null) {
            editor.scrollingModel.scrollTo(position, scrollType)
        } else {
            editor.scrollingModel.scrollToCaret(scrollType)
        }
    }

    // Dumps the backend threads periodically while the request stays unanswered
    private suspend fun runThreadDumper(scope: CoroutineScope, lightweightBackendPid: Long, start: Long) {
        // Failures inside the loop, such as a failed dump, are passed to getOrLogException instead
        // of reaching the request coroutine.
        runCatching {
            // Dumps for each backend process go to a separate folder named after its pid.
            val diagnosticsDir = RiderLocalEnvironment.getBackendThreadDumpDir().resolve("LightweightBackend_$lightweightBackendPid")

            // The first dump comes 500 ms after the loop starts; the next follow 500 ms after the
            // previous dump finishes, so a reply at 1.2 s yields dumps near 0.5 s and 1 s.
            while (scope.isActive) {
                delay(500.toDuration(DurationUnit.MILLISECONDS))

                val currentExecutionTime = getExecutionTimeMs(start)

                val messageTitle = "There is no response for $currentExecutionTime milliseconds from lightweight backend: $lightweightBackendPid. Dump threads"

                logger.warn(messageTitle)

                val dump = requestThreadDumpForClrProcesses(
                    CollectThreadDumpRequest.automaticDiagnosticsSuppressThrottling(messageTitle), lightweightBackendPid, diagnosticsDir)

                // If the request finished while the dump was taken, the loop stops here without
                // logging; a null dump skips logging for this round only.
                scope.ensureActive()
                dump ?: continue

                val message = "$messageTitle. Check ThreadDumps: ${dump.file.absolutePath}"
                // Elapsed time is measured again after the dump, so a dump that pushes the silence
                // past 5000 ms is logged as an error, earlier ones as warnings.
                if (getExecutionTimeMs(start) >= 5000L) {
                    logger.error(message)
                } else {
                    logger.warn(message)
                }
            }
        }.getOrLogException(logger)
    }

    /**
     * Uses the monotonic clock of start; for example 1,500,000,000 ns elapsed gives 1500 ms.
     */
    private fun getExecutionTimeMs(start: Long): Long {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
    }

    /**
     * Wall-clock time of the block including all pumping, logged at debug; if the block throws,
     * nothing is logged.
     */
    private fun measureSyncExecutionTime(block: () -> Unit) {
        val startSync = System.currentTimeMillis()
        block()
        val elapsedSync = System.currentTimeMillis() - startSync
        getLogger().debug("Synchronous call to lightweight backend took: '$elapsedSync' milliseconds")
    }

    /**
     * Resolves a logger per call for the same class as the companion logger.
     */
    private fun getLogger(): Logger = Logger.getInstance(RiderLightweightBackendExecutor::class.java)
}
