/*
 * Keeps a separate lightweight backend process in step with the full-backend frontend session of
 * each project. It watches the enabled flag, sets up the lightweight protocol, keeps one backend
 * running per project, and waits until that backend's solution model is ready. It then mirrors
 * open documents, editors, caret and scrolling changes, and settings into that model. Per-session
 * state lives in two places: user data on the full-backend app session (protocol host, solution,
 * solution lifetime definition) and `mySessionToLightweightBackendInfo`, which holds each
 * session's document map. Both are bound to the solution lifetime, so ending it clears them.
 * Documents must be registered before the editors that show them, and each reload entry point
 * first checks readiness and a per-project retry counter.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.rd.util.putUserData
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.removeUserData
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.DocumentVersionHolderImpl
import com.jetbrains.rd.ide.document.initialDocVersion
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.editor.createModelCaretState
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.RdCaretStateSnapshot
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorChange
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdLightweightBackendRequest
import com.jetbrains.rd.ide.model.RdLightweightBackendTextControlModel
import com.jetbrains.rd.ide.model.RdResetDocumentChange
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdScrollingRequest
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.RiderLightweightBackendDocumentModel
import com.jetbrains.rd.ide.model.RiderLightweightBackendModel
import com.jetbrains.rd.ide.model.riderLightweightBackendModel
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.ide.model.TextControlExtension
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.util.put
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rd.util.threading.coroutines.nextTrueValue
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.document.getDocumentId
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.document.isSandbox
import com.jetbrains.rider.protocol.backendPidKey
import com.jetbrains.rider.settings.SettingsSynchronizer

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Application-level service, obtained through getInstance; one instance serves every full-backend
 * app session.
 */
@Service(Service.Level.APP)
class RiderLightweightBackendHost(val scope: CoroutineScope) {

  companion object {
    /**
     * Stores the lightweight Solution on the full-backend app session; initializeSolutionModel
     * puts it bound to the solution lifetime, so it disappears when that lifetime ends.
     */
    private val lightweightSolutionKey = Key<Solution>("LightweightBackendSolutionKey")
    /**
     * Stores the protocol host on the full-backend app session, bound to the host's own lifetime
     * by setLightweightBackendForProject.
     */
    private val lightweightBackendProtocolHostKey = Key<RiderLightweightBackendProtocolHost>("LightweightBackendProtocolHost")

    fun getInstance(): RiderLightweightBackendHost =
      application.service<RiderLightweightBackendHost>()

    /**
     * Null until initializeSolutionModel has seen the backend become ready; most methods below
     * treat null as "not ready" and return early.
     */
    private val ClientAppSession.lightweightSolution: Solution?
      get() = getUserData(lightweightSolutionKey)

    /**
     * Null until setLightweightBackendForProject has run for this session, and again after the
     * host lifetime ends.
     */
    private val ClientAppSession.lightweightProtocolHost: RiderLightweightBackendProtocolHost?
      get() = getUserData(lightweightBackendProtocolHostKey)
  }

  /**
   * While true, the document listener and sendEditorChange drop local changes, so edits applied
   * from a lightweight backend result are not sent back to it. It is a plain field;
   * sendEditorChange asserts the EDT before reading it.
   */
  var applyingLightweightBackendResult: Boolean = false
  /**
   * getAndSet(true) makes only the first call to initialize proceed, even when calls come from
   * several threads.
   */
  private var isInitialized = AtomicReference(false)

  /**
   * Maps each full-backend app session to its lightweight info; entries are put with the solution
   * lifetime, so they are removed when that solution ends.
   */
  private val mySessionToLightweightBackendInfo = ViewableMap<ClientAppSession, LightweightBackendInfo>()

  /**
   * A second call only logs a warning. The first subscribes to the enabled flag for the whole
   * application lifetime.
   */
  internal fun initialize() {
    if (isInitialized.getAndSet(true)) {
      logger.warn("Attempting to initialize lightweight backend host, but it was already initialized. Skipping initialization..")
      return
    }

    logger.info("Start listening for lightweight backend becoming enabled..")
    // whenTrue runs the block each time the flag turns true; the lifetime it passes ends when the
    // flag turns false or the application lifetime ends.
    application.service<RiderLightweightBackendManager>()
      .isEnabled.whenTrue(application.lifetime) { lightweightBackendEnabledLifetime ->
        logger.info("Lightweight backend became enabled..")
        // Protocol setup and the per-project launch run off EDT, once per period in which the
        // feature is enabled, and stop with it.
        lightweightBackendEnabledLifetime.coroutineScope.launch(Dispatchers.Default) {
          InitializeLightweightBackendCoroutine(this@RiderLightweightBackendHost, lightweightBackendEnabledLifetime).run()
        }
      }
  }

  /**
   * Run once per enabled period. Any backends still running from an earlier period are forced down
   * first. The manager is then bound to this period, and all backends are shut down again when it
   * ends.
   */
  internal fun initializeLightweightProtocolWithEarlyBackend(
    lightweightBackendEnabledLifetime: Lifetime
  ) {
    RiderLightweightBackendProtocolManager.initializeLightweightProtocolManagerIfNeeded()
    // Force shutdown all lightweight backends that are still running, if any
    val lightweightProtocolManager = getLightweightProtocolManager(application)
    // At this point a count above zero means an earlier period left processes behind; they are
    // logged and killed before create is called.
    if (lightweightProtocolManager.numberOfRunningLightweightBackends() > 0) {
      logger.error("Expected no running lightweight backends, but got ${lightweightProtocolManager.numberOfRunningLightweightBackends()}. Terminating them...")
      lightweightProtocolManager.forceShutdownAllLightweightBackends()
    }
    lightweightProtocolManager.create(lightweightBackendEnabledLifetime)

    lightweightBackendEnabledLifetime.onTermination {
      logger.info("Lightweight backend is disabled, shutting down lightweight backends...")
      lightweightProtocolManager.forceShutdownAllLightweightBackends()
    }
  }

  // Terminates the current lightweight backend solution and schedules its reinitialization.
  // Returns `true` if the reload was scheduled.
  fun scheduleReloadLightweightBackendSolutionContainer(project: Project, reason: String): Boolean {
    // Resolves the app session through the project's frontend session; all lightweight state is
    // keyed by that app session.
    val fullBackendAppSession = getFrontendProjectSession(project).appSession
    if (!isLightweightBackendReady(fullBackendAppSession)) return false
    // The counter is raised before any further work, so a reload that later finds no protocol host
    // still uses up one retry.
    if (LightweightBackendRetryCountHolder.isSolutionContainerRetryCountExceeded(project)) return false

    LightweightBackendRetryCountHolder.increaseSolutionContainerRetryCount(project)
    logger.logWithTraceIfEnabled {
      "Reloading lightweight backend solution container, because: ${System.lineSeparator()} $reason"
    }

    // Terminating the solution lifetime first removes the stored Solution, the session info entry
    // and every document and text-control model bound to it. The container reload then starts from
    // empty. If the host lookup below fails, the solution stays terminated and false is returned.
    getLightweightBackendSolutionLifetimeDefinition(fullBackendAppSession).terminate()

    val lightweightBackendProtocolHost = getLightweightBackendProtocolHost(fullBackendAppSession)
    if (lightweightBackendProtocolHost == null) {
      logger.error("Lightweight backend protocol host wasn't found for full backend app session, skipping reload..")
      return false
    }
    // Launched in the host's lifetime scope on the EDT, so the reload is cancelled if the backend
    // dies before it runs.
    lightweightBackendProtocolHost.lifetime.coroutineScope.launch(Dispatchers.EDT) {
      ReloadLightweightBackendSolutionContainer(lightweightBackendProtocolHost, this@RiderLightweightBackendHost, project).run()
    }

    return true
  }

  /**
   * Same gating as the container reload, but the current solution lifetime is left alive here. A
   * missing protocol host returns false without logging, after the retry has already been counted.
   */
  fun scheduleLightweightBackendProcessReload(project: Project, failedMessage: String): Boolean {
    val fullBackendAppSession = getFrontendProjectSession(project).appSession
    if (!isLightweightBackendReady(fullBackendAppSession)) return false
    if (LightweightBackendRetryCountHolder.isProcessRetryCountExceeded(project)) return false

    LightweightBackendRetryCountHolder.increaseProcessRetryCount(project)
    logger.logWithTraceIfEnabled {
      "Reloading lightweight backend process, because: ${System.lineSeparator()} $failedMessage"
    }

    val lightweightBackendProtocolHost = getLightweightBackendProtocolHost(fullBackendAppSession) ?: return false
    lightweightBackendProtocolHost.lifetime.coroutineScope.launch(Dispatchers.EDT) {
      lightweightBackendProtocolHost.reloadProcess()
    }

    return true
  }

  /**
   * Turns the registry flag off, which ends the enabled lifetime observed in initialize, and
   * records the reason as an error.
   */
  fun disableLightweightBackend() {
    application.service<RiderLightweightBackendManager>().disableLightweightBackendEnabledRegistry()
    logger.error(
      "Number of lightweight backend retries exceeded, disabling registry flag and shutting down all running lightweight backends. " +
      "Lightweight backend can be restarted by enabling 'lightweight.backend.enabled' registry flag"
    )
  }

  // Restarts the lightweight backend whenever it terminates while both lifetimes are still alive
  internal suspend fun keepLightweightBackendLaunched(
    lightweightBackendEnabledLifetime: Lifetime,
    fullBackendProjectSession: ClientProjectSession,
  ) {
    // The retry holder is bound to the enabled lifetime; initializeSolutionModel later reads it
    // with !!, so this call has to come first.
    val project = fullBackendProjectSession.project
    LightweightBackendRetryCountHolder.setRetryCountHolder(lightweightBackendEnabledLifetime, project)

    // When the project session closes, the protocol host whose project matches is released from
    // the manager. If none matches, nothing happens.
    fullBackendProjectSession.lifetime.onTermination {
      val currentProtocolHost =
        getLightweightProtocolManager(application).protocolHosts.firstOrNull { it.project.value == project }
      currentProtocolHost?.let { getLightweightProtocolManager(application).release(it) }
    }

    // Each pass obtains a backend, connects it, waits for it to die, and starts again unless one
    // of the two lifetimes has ended.
    while (true) { // restart a lightweight-backend while lifetimes are alive
      logger.info("Starting lightweight backend for project '${project.name}'..")
      // getOrCreate returns the existing host for this project when there is one; the result is
      // cast to the Rider host type that the rest of this class uses.
      val lightweightBackend = getLightweightProtocolManager(application).getOrCreate(
        project,
        lightweightBackendEnabledLifetime
      ) as RiderLightweightBackendProtocolHost

      val lightweightBackendLifetime = lightweightBackend.lifetime
      // User data and the solution model are set up on the EDT. initializeSolutionModel suspends
      // until the backend reports ready, so this block lasts that long.
      withContext(Dispatchers.EDT) {
        setLightweightBackendForProject(fullBackendProjectSession, lightweightBackend)
        initializeSolutionModel(fullBackendProjectSession, lightweightBackend)
      }

      // Suspends until the backend's lifetime ends, because joining the job of that lifetime's
      // coroutine scope only completes on termination.
      lightweightBackendLifetime.coroutineScope.coroutineContext.job.join()
      // A disabled feature or a closed project is a normal stop; any other termination falls
      // through and a new backend is started.
      if (lightweightBackendEnabledLifetime.isNotAlive || fullBackendProjectSession.lifetime.isNotAlive) {
        return
      }
      logger.info("Lightweight backend for project '${project.name}' was unexpectedly terminated, starting a new one..")
    }
  }

  /**
   * Handles three cases: the same host is already stored (no change), a different host is stored
   * (replaced, logged as error), or none is stored (put). The stored value is always bound to the
   * new host's lifetime.
   */
  private fun setLightweightBackendForProject(fullBackendProjectSession: ClientProjectSession, lightweightBackend: RiderLightweightBackendProtocolHost) {
    val currentProtocolHost: RiderLightweightBackendProtocolHost? =
      getLightweightBackendProtocolHost(fullBackendProjectSession.appSession)
    if (currentProtocolHost != null) {
      if (currentProtocolHost == lightweightBackend) {
        logger.info("Lightweight protocol host is already set to app session, skipping..")
      } else {
        logger.error("Wrong lightweight protocol host is set to full backend app session, switching to correct one..")
        fullBackendProjectSession.appSession.removeUserData(lightweightBackendProtocolHostKey)
        fullBackendProjectSession.appSession.putUserData(lightweightBackend.lifetime, lightweightBackendProtocolHostKey, lightweightBackend)
      }
    } else {
      logger.info("Setting lightweight protocol host to app session..")
      fullBackendProjectSession.appSession.putUserData(lightweightBackend.lifetime, lightweightBackendProtocolHostKey, lightweightBackend)
    }
  }

  /**
   * Null before setLightweightBackendForProject runs and after the host lifetime ends.
   */
  internal fun getLightweightBackendProtocolHost(fullBackendAppSession: ClientAppSession): RiderLightweightBackendProtocolHost? =
    fullBackendAppSession.getUserData(lightweightBackendProtocolHostKey)


  /**
   * Builds the solution for one backend and waits until it is ready. It then publishes the
   * solution on the app session and wires a document map whose entries become remote document
   * models with full-text sync. Finally it pushes the project's open editors and settings.
   */
  suspend fun initializeSolutionModel(fullBackendProjectSession: ClientProjectSession, lightweightBackend: RiderLightweightBackendProtocolHost) {
    val lightweightSolutionModel: SolutionModel = lightweightBackend.protocol.solutionModel

    val lightweightBackendSolutionInitializer =
      application.service<RiderLightweightBackendSolutionInitializer>()
    // The initializer returns the solution together with the lifetime definition that owns it;
    // every map entry and user-data value below is bound to that lifetime.
    val (lightweightSolution: Solution, lightweightSolutionLifetime: LifetimeDefinition) =
      lightweightBackendSolutionInitializer.initializeSolutionModel(
        fullBackendProjectSession,
        lightweightBackend,
        lightweightSolutionModel
      )

    logger.info("Waiting until lightweight backend is ready..")
    // valueOrNull is null while the property is unset, so both "unset" and "false" lead to waiting
    // for the next true value.
    if (lightweightSolution.riderLightweightBackendModel.isReady.valueOrNull != true) {
      // Wait only if the backend isn't ready yet
      lightweightSolution.riderLightweightBackendModel.isReady.nextTrueValue()
    }
    logger.info("Lightweight backend is ready..")

    val fullBackendAppSession = fullBackendProjectSession.appSession
    // Storing the solution is what makes isLightweightBackendReady and the other session checks
    // pass, so it is done only after readiness.
    fullBackendAppSession.putUserData(lightweightSolutionLifetime, lightweightSolutionKey, lightweightSolution)
    fullBackendAppSession.putUserData(lightweightSolutionLifetime, lightweightSolutionLifetimeDefinitionKey, lightweightSolutionLifetime)

    // A leftover entry means the previous solution's map was not cleared; it is removed and its
    // documents are cleared before the new entry is added.
    val existingLightweightBackendInfo = mySessionToLightweightBackendInfo.remove(fullBackendAppSession)
    if (existingLightweightBackendInfo != null) {
      val existingDocumentsInfo = existingLightweightBackendInfo.documents
      logger.error("Lightweight backend documents map wasn't properly disposed in lightweight backend host, removed it explicitly.")
      if (!existingDocumentsInfo.isEmpty()) {
        existingDocumentsInfo.clear()
        logger.error("Lightweight backend documents from map weren't properly disposed in lightweight backend host, removed them explicitly.")
      }
    }

    // When this session's entry is removed, whether because the solution ends or because of the
    // removal above, its documents map is cleared. That ends each per-document view lifetime.
    mySessionToLightweightBackendInfo.view(lightweightSolutionLifetime) { lt, session, lightweightBackendInfo ->
      if (session == fullBackendAppSession) lt.onTermination {
        lightweightBackendInfo.documents.clear()
      }
    }

    val project = fullBackendProjectSession.project
    // !! relies on keepLightweightBackendLaunched having registered the retry holder for this
    // project before reaching here.
    val retryCountHolder = LightweightBackendRetryCountHolder.getRetryCountHolder(project)!!
    val lightweightBackendDocuments = ViewableMap<RdDocumentId, LightweightBackendDocumentInfo>()
    val lightweightBackendInfo = LightweightBackendInfo(fullBackendProjectSession.project.getRdProjectId(), retryCountHolder, lightweightBackendDocuments)
    // Each entry added to the documents map gets a view lifetime lt that ends when the entry is
    // removed or the solution ends.
    lightweightBackendDocuments.view(lightweightSolutionLifetime) { lt, documentId, info ->
      val lightweightDocumentModelLifetime = info.lightweightDocumentLifetime
      val document = info.document
      // The path is null for documents with no backing file; the model is still created with it.
      val path = FileDocumentManager.getInstance().getFile(document)?.path

      val lightweightDocumentModel = RiderLightweightBackendDocumentModel(documentId, path)
      // Putting with lt means removing the local entry also removes the remote document model.
      lightweightSolution.riderLightweightBackendModel.documents.put(lt, documentId, lightweightDocumentModel)
      logger.info("Created lightweight backend document model for documentId='$documentId'")

      lightweightDocumentModelLifetime.onTermination {
        logger.info("Document model with documentId = '$documentId' was removed from lightweight backend model")
      }

      val text = document.text
      val documentVersionHolder = info.documentVersionHolder
      // incrementVersion returns the previous and the new version; the reset change carries both
      // so the backend can check it is moving from the version it last saw.
      val versions = documentVersionHolder.incrementVersion(text)
      val resetDocumentChange = RdResetDocumentChange(text, documentId, versions.new, versions.old, "")
      logger.info("Document created, sending initial RdResetDocumentChange = $resetDocumentChange to lightweight backend..")
      lightweightDocumentModel.documentChanged.fire(resetDocumentChange)

      // Every change resends the whole text as a reset rather than a delta, each time with a
      // freshly incremented version. The listener is disposed with the document's lightweight
      // lifetime.
      document.addDocumentListener(
        object : DocumentListener {
          override fun documentChanged(event: DocumentEvent) {
            if (applyingLightweightBackendResult) return
            val newText = document.text
            val newVersions = documentVersionHolder.incrementVersion(newText)
            lightweightDocumentModel.documentChanged.fire(
              RdResetDocumentChange(newText, documentId, newVersions.new, newVersions.old, "")
            )
          }
        },
        lightweightDocumentModelLifetime.createNestedDisposable()
      )
    }

    // Put last, after both views are in place, so the session view registers the cleanup and
    // document additions trigger the document view. Open editors are then pushed.
    mySessionToLightweightBackendInfo.put(lightweightSolutionLifetime, fullBackendAppSession, lightweightBackendInfo)
    initializeLightweightBackendModels(fullBackendProjectSession.project)
  }

  /**
   * Re-sends documents, editors and settings without restarting the backend or its solution; false
   * when not ready, over the retry limit, or missing the documents map.
   */
  fun reloadLightweightBackendModels(project: Project, reason: String): Boolean {
    val fullBackendAppSession = getFrontendProjectSession(project).appSession
    logger.logWithTraceIfEnabled {
      "Trying to reload lightweight backend models, because: ${System.lineSeparator()} $reason"
    }
    if (!isLightweightBackendReady(fullBackendAppSession)) {
      logger.warn("Lightweight backend is not ready yet, nothing to reload")
      return false
    }
    if (LightweightBackendRetryCountHolder.isRdModelsRetryCountExceeded(project)) {
      logger.warn("Number of lightweight backend models retries is exceeded")
      return false
    }

    LightweightBackendRetryCountHolder.increaseRdModelsRetryCount(project)
    val documents = getLightweightDocuments(fullBackendAppSession)
    if (documents == null) {
      logger.error("Lightweight backend is ready, but its documents map isn't initialized.")
      return false
    }
    // !! holds because readiness implies a solution. Clearing both maps removes the remote
    // text-control and document models through the lifetimes bound to them.
    getLightweightTextControls(fullBackendAppSession)!!.clear()
    documents.clear()

    initializeLightweightBackendModels(project)
    logger.logWithTraceIfEnabled {
      "Successfully reloaded lightweight backend models for project '${project.name}'"
    }
    return true
  }

  /**
   * Expects empty remote maps; stale entries are cleared with a warning before the project's open
   * editors and their documents are replayed.
   */
  private fun initializeLightweightBackendModels(project: Project) {
    logger.info("Initializing opened editors and settings in lightweight backend..")
    // settings are restored on every initialization
    restoreSettings(project)

    val fullBackendAppSession = getFrontendProjectSession(project).appSession
    val lightweightBackendModel = getLightweightBackendModel(fullBackendAppSession)
    if (!lightweightBackendModel.documents.isEmpty()) {
      logger.warn("Lightweight backend text control models are expected to be empty, but weren't. Removing them..")
      lightweightBackendModel.documents.clear()
    }
    if (!lightweightBackendModel.textControls.isEmpty()) {
      logger.warn("Lightweight backend text control models are expected to be empty, but weren't. Removing them..")
      lightweightBackendModel.textControls.clear()
    }

    // gather all opened editors of the project and their documents
    val allEditors: Sequence<Editor> = FrontendTextControlHost.getInstance(fullBackendAppSession).currentOpenedEditors.values.asSequence()
      .filter { it.project == project }
    // Converting to a set gives one createDocument call per document, however many editors show
    // it.
    val allDocuments: Set<Document> = allEditors.map { it.document }.toSet()

    // open all documents in lightweight backend
    // this is done separately from editors, because a single document can have multiple editors
    allDocuments.forEach { document ->
      val documentSynchronizer = document.getDocumentSynchronizer(fullBackendAppSession)!!
      // Documents go first, so each createDocument call inside createEditor later finds its entry
      // present and returns early.
      createDocument(documentSynchronizer)
    }

    // open all editors in lightweight backend
    allEditors.forEach { editor ->
      val editorSynchronizer = editor.getEditorSynchronizer(fullBackendAppSession)!!
      createEditor(editorSynchronizer)
    }
    logger.info("Finished initializing opened editors and settings in lightweight backend..")
  }

  private fun restoreSettings(project: Project) {
    updateLightweightBackendSettingsModel(project)
  }

  /**
   * Must run on the EDT. Changes are dropped while a backend result is being applied or before the
   * solution exists. Only selection and scrolling changes are forwarded, all through the
   * selectionChanged signal of the matching text-control model.
   */
  fun sendEditorChange(fullBackendAppSession: ClientAppSession, change: RdEditorChange) {
    ThreadingAssertions.assertEventDispatchThread()
    if (applyingLightweightBackendResult) {
      logger.trace { "Currently applying lightweight backend result, so ignoring document change '$change'.." }
      return
    }

    val lightweightSolution: Solution? = fullBackendAppSession.lightweightSolution
    if (lightweightSolution == null) {
      logger.trace { "Lightweight solution is not initialized yet, skipping editor change: $change" }
      return
    }
    logger.logWithTraceIfEnabled { "Sending editor change to lightweight backend: $change" }

    // Only selection changes and scrolling requests are supported by lightweight backend now
    if (change is RdSelectionChangeBase || change is RdScrollingRequest) {
      // A missing model is logged both here and inside tryToFindTextControlModelFor.
      val textControlModel = tryToFindTextControlModelFor(fullBackendAppSession, change.editorId)
      if (textControlModel == null) {
        logger.error("Text control model not found for document with textControlId = '${change.editorId}'")
        return
      }
      textControlModel.selectionChanged.fire(change)
      logger.logWithTraceIfEnabled { "Sent editor change to lightweight backend: $change" }
    } else {
      logger.warn("Not supported '${change.editorId}' editor change by lightweight backend for ${change.editorId}")
    }
  }

  /**
   * Looks the id up in the remote textControls map; getLightweightBackendModel throws if the
   * session has no solution, so callers check for one first.
   */
  private fun tryToFindTextControlModelFor(
    fullBackendAppSession: ClientAppSession,
    textControlId: TextControlId,
  ): RdLightweightBackendTextControlModel? {
    val textControlModel = getLightweightBackendModel(fullBackendAppSession).textControls[textControlId]
    if (textControlModel == null) {
      logger.error("Received change for unknown editor: '$textControlId'")
      return null
    }
    return textControlModel
  }

  /**
   * The pid is read from the lightweight protocol's own app session, where backendPidKey is
   * expected; null if there is no host or the key is unset.
   */
  fun getLightweightBackendPid(fullBackendAppSession: ClientAppSession): Long? {
    val lightweightProtocolHost = fullBackendAppSession.lightweightProtocolHost ?: return null

    // Here we use a top app session of lightweight protocol, not full backend one
    val lightweightBackendSession = lightweightProtocolHost.session as RiderLightweightBackendClientAppSession
    return lightweightBackendSession.getUserData(backendPidKey)
  }

  /**
   * Null until a protocol host is stored for the session.
   */
  fun getLightweightBackendProtocol(fullBackendAppSession: ClientAppSession): IProtocol? {
    val lightweightProtocolHost = fullBackendAppSession.lightweightProtocolHost ?: return null
    return lightweightProtocolHost.protocol
  }

  internal fun getLightweightBackendSettingsModel(fullBackendAppSession: ClientAppSession): SettingsModel? {
    val lightweightProtocolHost = fullBackendAppSession.lightweightProtocolHost ?: return null
    return lightweightProtocolHost.protocol.settingsModel
  }

  /**
   * Must run on the EDT. It is a no-op without a protocol host; otherwise the session's
   * SettingsSynchronizer writes the project settings into the lightweight settings model.
   */
  internal fun updateLightweightBackendSettingsModel(project: Project) {
    ThreadingAssertions.assertEventDispatchThread()
    val fullBackendAppSession = getFrontendProjectSession(project).appSession
    val lightweightBackendSettingsModel = getLightweightBackendSettingsModel(fullBackendAppSession) ?: return
    val service = fullBackendAppSession.service<SettingsSynchronizer>()
    service.updateSettingsModel(project, lightweightBackendSettingsModel)
  }

  /**
   * Ready means a solution is stored and the backend process lifetime is still alive. The !! calls
   * assume a host and a process exist whenever a solution is stored.
   */
  fun isLightweightBackendReady(fullBackendAppSession: ClientAppSession): Boolean {
    // Solution is set only after the lightweight backend has been initialized
    if (fullBackendAppSession.lightweightSolution == null) {
      return false
    }
    val lightweightBackendProtocolHost = getLightweightBackendProtocolHost(fullBackendAppSession)!!
    val resharperProcess = lightweightBackendProtocolHost.resharperProcess!!
    return resharperProcess.backendProcessLifetime.isAlive
  }

  /**
   * !! throws if no solution is stored, so callers must have checked for one.
   */
  private fun getLightweightBackendModel(fullBackendAppSession: ClientAppSession): RiderLightweightBackendModel {
    val solution = fullBackendAppSession.lightweightSolution!!
    return solution.riderLightweightBackendModel
  }

  /**
   * Mirrors one full-backend editor as a remote text-control model. Sandbox documents and
   * documents without an id are skipped. The document is registered first, editor properties are
   * streamed into the model, and an initial caret snapshot is sent.
   */
  fun createEditor(synchronizer: EditorSynchronizer) {
    val fullBackendAppSession = synchronizer.session
    val lightweightSolution: Solution? = fullBackendAppSession.lightweightSolution
    if (lightweightSolution == null) {
      return
    }
    ThreadingAssertions.assertEventDispatchThread()

    val editor = synchronizer.editor
    val document = editor.document
    if (document.isSandbox()) {
      logger.info("Document = $document is sandbox, lightweight backend doesn't support it yet, skipping..")
      return
    }

    val documentId = document.getDocumentId(fullBackendAppSession)
    if (documentId == null) {
      Logger.getInstance(RiderLightweightBackendEditorSynchronizerListener::class.java).error("documentId == null")
      return
    }

    val creatingTextControlMessage =
      "Creating lightweight backend text control model for documentId='" + document.getDocumentId(fullBackendAppSession) + "'"
    logger.info(creatingTextControlMessage)
    logger.logWithTraceIfEnabled(creatingTextControlMessage)

    val lightweightBackendModel = getLightweightBackendModel(synchronizer.session)
    val textControlId = synchronizer.textControlId

    logger.info("Trying to create lightweight document model for '$editor' before creating lightweight text control model..")
    val documentSynchronizer = document.getDocumentSynchronizer(fullBackendAppSession)!!
    createDocument(documentSynchronizer)

    val fullBackendTextControlModel = synchronizer.editorModel
    // The model lives until either the editor's text-control lifetime or the current solution
    // lifetime ends, whichever comes first.
    val lightweightTextControlModelLifetime =
      intersectWithCurrentLightweightBackendSolutionLifetime(fullBackendAppSession, synchronizer.textControlLifetime)
    val lightweightTextControls = lightweightBackendModel.textControls
    val lightweightTextControlModel = RdLightweightBackendTextControlModel(
      textControlId, documentId, null, CreationSide.Frontend, emptyArray<TextControlExtension>()
    ).also {
      // Each flowInto keeps the lightweight property equal to the full-backend one, including
      // later changes, until the model's lifetime ends.
      fullBackendTextControlModel.isReadonly.flowInto(lightweightTextControlModelLifetime, it.isReadonly)
      fullBackendTextControlModel.tabSize.flowInto(lightweightTextControlModelLifetime, it.tabSize)
      fullBackendTextControlModel.rightMargin.flowInto(lightweightTextControlModelLifetime, it.rightMargin)
      fullBackendTextControlModel.useTab.flowInto(lightweightTextControlModelLifetime, it.useTab)
      fullBackendTextControlModel.indentSize.flowInto(lightweightTextControlModelLifetime, it.indentSize)
      fullBackendTextControlModel.continuousIndentSize.flowInto(lightweightTextControlModelLifetime, it.continuousIndentSize)
      fullBackendTextControlModel.smartTabs.flowInto(lightweightTextControlModelLifetime, it.smartTabs)
      fullBackendTextControlModel.spaceWidth.flowInto(lightweightTextControlModelLifetime, it.spaceWidth)
      fullBackendTextControlModel.focusChangedFromFrontend.flowInto(lightweightTextControlModelLifetime, it.focusChangedFromFrontend)
      fullBackendTextControlModel.visibleChangedFromFrontend.flowInto(lightweightTextControlModelLifetime, it.visibleChangedFromFrontend)
    }

    // check if model is already present
    if (lightweightTextControls.containsKey(textControlId))
      logger.warn("Text control model is already present for textControlId='$textControlId' in lightweight backend model, resetting to new one..")

    // put replaces any existing model for this id, which the warning above reports, and removes
    // the entry when the lifetime ends.
    lightweightTextControls.put(lightweightTextControlModelLifetime, textControlId, lightweightTextControlModel)

    logger.info("Created lightweight backend text control model for textControlId='$textControlId'")
    lightweightTextControlModelLifetime.onTermination {
      logger.info("Text control model with textControlId = '$textControlId' was removed from lightweight backend model")
    }

    // send initial state
    val documentVersion = documentSynchronizer.version as RdDocumentVersion
    val caretModel = editor.caretModel

    val initialCaretState = caretModel.createModelCaretState(documentVersion)
    val initialCaretStateSnapshot = RdCaretStateSnapshot(false, initialCaretState, textControlId)
    lightweightTextControlModel.selectionChanged.fire(initialCaretStateSnapshot)
    logger.info("Initial caret state='$initialCaretState' was sent for textControlId='$textControlId'")
  }

  /**
   * Registers a document once per session. It checks in order for a solution, a documents map, an
   * existing entry, a sandbox document and a patch-engine synchronizer, and any failed check
   * returns without adding.
   */
  fun createDocument(documentSynchronizer: DocumentSynchronizer) {
    val lightweightSolution: Solution? = documentSynchronizer.session.lightweightSolution
    if (lightweightSolution == null) {
      return
    }
    val session = documentSynchronizer.session
    val documents = getLightweightDocuments(session)
    if (documents == null) {
      logger.error("Couldn't find document list for $session")
      return
    }
    val documentId = documentSynchronizer.documentId

    // check if document for lightweight backend is already created
    if (documents.containsKey(documentId)) {
      logger.info("Lightweight document is already present for documentId='$documentId' in lightweight backend model, doing nothing..")
      return
    }

    val document = documentSynchronizer.document
    if (document.isSandbox()) {
      logger.info("Document = $document is sandbox, lightweight backend doesn't support it yet, skipping..")
      return
    }

    val creatingDocumentMessage = "Creating lightweight backend document for documentId='" + document.getDocumentId(session) + "'"
    logger.info(creatingDocumentMessage)
    logger.logWithTraceIfEnabled(creatingDocumentMessage)

    val fullBackendDocumentModelLifetime = documentSynchronizer.documentLifetime
    if (documentSynchronizer !is PatchEngineDocumentSynchronizer) {
      logger.error("Document synchronizer is not PatchEngineDocumentSynchronizer for ${document.printToString()}")
      return
    }

    // The entry is dropped when either the full-backend document model or the current solution
    // ends.
    val lightweightDocumentLifetime = intersectWithCurrentLightweightBackendSolutionLifetime(session, fullBackendDocumentModelLifetime)
    // Each document gets its own version holder starting from initialDocVersion; the first reset
    // change sent by the view increments from there.
    val documentInfo = LightweightBackendDocumentInfo(
      lightweightDocumentLifetime, documentId, document, DocumentVersionHolderImpl(initialDocVersion, documentId)
    )
    // Adding the entry triggers the documents view in initializeSolutionModel, which creates the
    // remote model and sends the full text.
    documents.put(lightweightDocumentLifetime, documentId, documentInfo)
  }

  /**
   * Intersection ends as soon as either input lifetime ends.
   */
  private fun intersectWithCurrentLightweightBackendSolutionLifetime(
    fullBackendAppSession: ClientAppSession,
    fullBackendDocumentModelLifetime: Lifetime,
  ): Lifetime {
    val solutionLifetime = getLightweightBackendSolutionLifetime(fullBackendAppSession)
    return solutionLifetime.intersect(fullBackendDocumentModelLifetime)
  }

  /**
   * !! throws when no solution lifetime is stored for the session.
   */
  fun getLightweightBackendSolutionLifetime(fullBackendAppSession: ClientAppSession): Lifetime =
    fullBackendAppSession.lightweightSolutionLifetime!!

  private fun getLightweightBackendSolutionLifetimeDefinition(fullBackendAppSession: ClientAppSession): LifetimeDefinition =
    fullBackendAppSession.lightweightSolutionLifetimeDefinition!!

  /**
   * Returns a failure response with 0L when no solution exists. Otherwise it suspends on the
   * backend call, which is bound to the given lifetime.
   */
  suspend fun executeEditorActionOrTypingAssist(
    fullBackendSession: ClientAppSession,
    lifetime: Lifetime,
    request: RdLightweightBackendRequest,
  ) : RdResponse {
    val lightweightSolution = fullBackendSession.lightweightSolution
    if (lightweightSolution == null) {
      return RdFailureResponse("Lightweight backend isn't ready, can't execute action or typing assist. Request: $request", 0L)
    }
    return lightweightSolution.riderLightweightBackendModel.executeEditorActionOrTypingAssist.startSuspending(
      lifetime,
      request
    )
  }

  /**
   * Null when the documents map or the document is missing; both cases are logged by
   * getLightweightBackendDocument.
   */
  fun getLightweightBackendDocumentVersion(fullBackendAppSession: ClientAppSession, project: Project, documentId: RdDocumentId): RdDocumentVersion? {
    val lightweightBackendDocument = getLightweightBackendDocument(fullBackendAppSession, project, documentId)
    return lightweightBackendDocument?.documentVersionHolder?.version
  }

  /**
   * Accepts the version returned by the backend. A mismatch is only logged: with the holder at A
   * and a change from B to C, an error is logged and the holder still becomes C.
   */
  internal fun applyDocumentVersion(change: RdDocumentChange, fullBackendAppSession: ClientAppSession, project: Project, documentId: RdDocumentId) {
    val lightweightBackendDocument = getLightweightBackendDocument(fullBackendAppSession, project, documentId)
    if (lightweightBackendDocument == null) {
      logger.error("Couldn't apply updated document version from lightweight backend response for documentId = '$documentId', because couldn't find lightweight backend document")
      return
    }

    val versionHolder = lightweightBackendDocument.documentVersionHolder
    if (change.oldVersion != versionHolder.version) {
      logger.error("Unexpected version: ${versionHolder.version}, expected: ${change.oldVersion}. change: ${change.printToString()}")
    }

    versionHolder.resetVersion(change.newVersion)
  }

  /**
   * Logs an error and returns null when either the session's documents map or the document entry
   * is missing.
   */
  private fun getLightweightBackendDocument(fullBackendAppSession: ClientAppSession, project: Project, documentId: RdDocumentId): LightweightBackendDocumentInfo? {
    val documents = getLightweightDocuments(fullBackendAppSession)
    if (documents == null) {
      logger.error("Couldn't find lightweight backend documents for project = '$project'")
      return null
    }

    val documentInfo = documents[documentId]
    if (documentInfo == null) {
      logger.error("Couldn't find lightweight backend document with documentId = '$documentId'")
      return null
    }

    return documentInfo
  }

  /**
   * Null when no info entry exists for the session, as before the solution is ready or after it
   * ends.
   */
  private fun getLightweightDocuments(fullBackendAppSession: ClientAppSession): ViewableMap<RdDocumentId, LightweightBackendDocumentInfo>? =
    mySessionToLightweightBackendInfo[fullBackendAppSession]?.documents

  /**
   * Null when the session has no solution; reloadLightweightBackendModels uses !! on it after
   * checking readiness.
   */
  private fun getLightweightTextControls(fullBackendAppSession: ClientAppSession): IMutableViewableMap<TextControlId, RdLightweightBackendTextControlModel>? =
    fullBackendAppSession.lightweightSolution?.riderLightweightBackendModel?.textControls
}
