/*
 * Mirrors the frontend's editor state from the full backend session into a separate lightweight
 * backend process over an rd protocol. Once the feature is enabled, the app-level host starts or
 * reuses a lightweight backend for each project and stores its protocol host in the full-backend
 * ClientAppSession's user data. When that backend reports ready, the host also stores its Solution
 * there. The stored Solution gates the document, editor, selection and action entry points: until
 * it exists they return early or answer with a failure. Documents go through a per-session
 * ViewableMap: createDocument adds an entry, and the view registered in
 * restoreLightweightBackendModels turns each entry into a document model, sends its full text and
 * forwards later edits. Editors become text control models tied to their document, and
 * per-document version holders follow the versions that responses from the lightweight backend
 * report.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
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
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.document.createRdDocumentChange
import com.jetbrains.rd.ide.document.initialDocVersion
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
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.riderLightweightBackendModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.put
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.job

/**
 * Application-level service; the injected scope is used to launch backend start-up work off the
 * calling thread.
 */
@Service(Service.Level.APP)
class RiderLightweightBackendHost(val scope: CoroutineScope) {

  /**
   * While true, the document listener and sendEditorChange drop local changes, so edits that came
   * from the lightweight backend are not sent back to it. It is a plain field, not an atomic one,
   * read on the paths that run on the EDT.
   */
  var applyingLightweightBackendResult: Boolean = false

  /**
   * Guard flag that lets only the first initialize call subscribe to the enabled state.
   */
  private var isInitialized = AtomicReference(false)

  /**
   * One document map per full-backend app session. restoreLightweightBackendModels inserts each
   * map bound to the solution lifetime, and createDocument and the version lookups read it.
   */
  private val mySessionToDocuments = mutableMapOf<ClientAppSession, ViewableMap<RdDocumentId, LightweightBackendDocumentInfo>>()

  /**
   * Every call after the first only logs a warning and returns, because getAndSet(true) reports
   * that the flag was already set.
   */
  fun initialize() {
    if (isInitialized.getAndSet(true)) {
      logger.warn("Attempting to initialize lightweight backend host, but it was already initialized. Skipping initialization..")
      return
    }

    logger.info("Start listening for lightweight backend becoming enabled..")
    // whenTrue runs the block each time isEnabled becomes true. Its lifetime ends when the flag
    // turns false again, so every enable cycle gets a new lifetime for its backend work.
    application.service<RiderLightweightBackendManager>()
      .isEnabled.whenTrue(application.lifetime) { lightweightBackendEnabledLifetime ->
        logger.info("Lightweight backend became enabled..")
        // Start-up is moved to Dispatchers.Default so that the reactive callback returns right
        // away.
        scope.launch(Dispatchers.Default) {
          initializeLightweightBackendWhenEnabled(lightweightBackendEnabledLifetime, this@RiderLightweightBackendHost)
        }
      }
  }

  companion object {
    fun getInstance(): RiderLightweightBackendHost {
      return application.service<RiderLightweightBackendHost>()
    }

    /**
     * User-data keys under which a full-backend app session holds its lightweight Solution and
     * protocol host.
     */
    private val lightweightSolutionKey = Key<Solution>("LightweightBackendSolutionKey")
    private val lightweightBackendProtocolHostKey = Key<RiderLightweightBackendProtocolHost>("LightweightBackendProtocolHost")

    private fun ClientAppSession.getLightweightSolution() : Solution? {
      return getUserData(lightweightSolutionKey)
    }

    private fun ClientAppSession.getLightweightProtocolHost() : RiderLightweightBackendProtocolHost? {
      return getUserData(lightweightBackendProtocolHostKey)
    }
  }

  /**
   * Creates one lightweight backend tied to the enabled lifetime and shuts down all of them when
   * that lifetime ends.
   */
  private fun initializeLightweightProtocolWithEarlyBackend(lightweightBackendEnabledLifetime: Lifetime,
                                                            fullBackendAppSession: ClientAppSession) {
    val lightweightBackendLauncher = RiderLightweightBackendLauncher.getInstance()
    lightweightBackendLauncher.initializeLightweightProtocolManagerIfNeeded()

    // Backends still running at this point are treated as stale and are killed before a new one is
    // created, so at most the new one remains.
    if (lightweightBackendLauncher.numberOfRunningLightweightBackends() > 0) {
      logger.error("Expected no running lightweight backend, terminating them...")
      lightweightBackendLauncher.forceShutdownAllLightweightBackends()
    }
    lightweightBackendLauncher.createLightweightBackend(lightweightBackendEnabledLifetime, fullBackendAppSession)

    // Disabling the feature terminates this lifetime, which force-stops every backend the launcher
    // knows of, not only the one created here.
    lightweightBackendEnabledLifetime.onTermination {
      logger.info("Lightweight backend is disabled, shutting down lightweight backends...")
      lightweightBackendLauncher.forceShutdownAllLightweightBackends()
    }
  }

  /**
   * Supervises one project's backend: it starts it, wires it up, waits until it dies, and repeats.
   */
  private suspend fun keepLightweightBackendLaunched(
    lightweightBackendEnabledLifetime: Lifetime,
    fullBackendProjectSession: ClientProjectSession) {
    // The loop only ends by exception, such as a CancellationException thrown from withContext or
    // join when the calling coroutine is cancelled.
    while (true) {
      logger.info("Starting lightweight backend for project '${fullBackendProjectSession.project.name}'..")
      val lightweightBackend = RiderLightweightBackendLauncher.getInstance()
        .createOrGetLightweightBackend(lightweightBackendEnabledLifetime, fullBackendProjectSession)

      val lightweightBackendLifetime = lightweightBackend.lifetime
      // Runs on the EDT. withContext waits for the children launched by initializeSolutionModel,
      // so the loop does not go on until the solution is ready and the models are restored.
      withContext(Dispatchers.EDT) {
        setLightweightBackendForProject(fullBackendProjectSession, lightweightBackend)

        initializeSolutionModel(fullBackendProjectSession, lightweightBackend)
      }

      // Suspends until the backend's lifetime scope finishes, meaning the backend has terminated.
      // The next iteration then starts a replacement.
      lightweightBackendLifetime.coroutineScope.coroutineContext.job.join()

      logger.info("Lightweight backend for project '${fullBackendProjectSession.project.name}' was unexpectedly terminated, starting a new one..")
    }
  }

  /**
   * Makes the app session point at this backend: a matching host is kept, a different one is
   * replaced, and a missing one is set. The stored entry is tied to the backend's lifetime.
   */
  private fun setLightweightBackendForProject(fullBackendProjectSession: ClientProjectSession, lightweightBackend: RiderLightweightBackendProtocolHost) {
    val currentProtocolHost = fullBackendProjectSession.appSession.getUserData(lightweightBackendProtocolHostKey)
    if (currentProtocolHost != null) {
      if (currentProtocolHost == lightweightBackend) {
        logger.info("Lightweight protocol host is already set to app session, skipping..")
      }
      else {
        logger.error("Wrong lightweight protocol host is set to full backend app session, switching to correct one..")
        fullBackendProjectSession.appSession.removeUserData(lightweightBackendProtocolHostKey)
        fullBackendProjectSession.appSession.putUserData(lightweightBackend.lifetime, lightweightBackendProtocolHostKey, lightweightBackend)
      }
    }
    else {
      logger.info("Setting lightweight protocol host to app session..")
      fullBackendProjectSession.appSession.putUserData(lightweightBackend.lifetime, lightweightBackendProtocolHostKey, lightweightBackend)
    }
  }

  /**
   * CoroutineScope extension, so the launch below becomes a child of the caller's scope (the EDT
   * withContext) and inherits its dispatcher.
   */
  fun CoroutineScope.initializeSolutionModel(fullBackendProjectSession: ClientProjectSession,
                                             lightweightBackend: RiderLightweightBackendProtocolHost) {
    val lightweightSolutionModel = lightweightBackend.protocol.solutionModel
    val lightweightBackendSolutionInitializer = application.service<RiderLightweightBackendSolutionInitializer>()
    val (solution, lightweightSolutionLifetime) = lightweightBackendSolutionInitializer.initializeSolutionModel(
      fullBackendProjectSession,
      lightweightBackend,
      lightweightSolutionModel)

    // The solution is published only after the backend reports ready. Until then
    // isLightweightBackendReady stays false and the entry points do nothing.
    launch {
      logger.info("Waiting until lightweight backend is ready..")
      // The current value is checked first, because nextTrueValue would otherwise wait for a later
      // change even if isReady is already true.
      if (solution.riderLightweightBackendModel.isReady.valueOrNull != true) {
        solution.riderLightweightBackendModel.isReady.nextTrueValue()
      }

      logger.info("Lightweight backend is ready..")

      val fullBackendAppSession = fullBackendProjectSession.appSession
      // Both entries are tied to the solution lifetime and cleared with it. No suspension follows
      // before restoreLightweightBackendModels, so the per-session document map is created in the
      // same EDT step in which the solution becomes visible.
      fullBackendAppSession.putUserData(lightweightSolutionLifetime, lightweightSolutionKey, solution)
      fullBackendAppSession.putUserData(lightweightSolutionLifetime, lightweightSolutionLifetimeKey, lightweightSolutionLifetime)

      // Get all opened editors from full backend and use them to initialize things in lightweight backend
      restoreLightweightBackendModels(lightweightSolutionLifetime, fullBackendProjectSession.project, solution.riderLightweightBackendModel)
    }
  }

  /**
   * Rebuilds the lightweight side from the frontend's current state: it pushes settings, clears
   * leftover models, creates a fresh document map with its view, and then replays every open
   * document and editor of the project.
   */
  fun restoreLightweightBackendModels(lightweightSolutionLifetime: Lifetime, project: Project, lightweightBackendModel: RiderLightweightBackendModel) {
    logger.info("Initializing opened editors and settings in lightweight backend..")

    restoreSettings(project)

    // Leftover document or text control models on the lightweight side are cleared, so the replay
    // below starts from empty maps.
    val documentModels = lightweightBackendModel.documents
    if (documentModels.isNotEmpty()) {
      logger.warn("Lightweight backend document models are expected to be empty, but weren't. Removing them..")
      documentModels.clear()
    }
    val textControlModels = lightweightBackendModel.textControls
    if (textControlModels.isNotEmpty()) {
      logger.warn("Lightweight backend text control models are expected to be empty, but weren't. Removing them..")
      textControlModels.clear()
    }
    val fullBackendAppSession = project.getFrontendProjectSession().appSession
    // Drops any document map left from an earlier solution for this session before the new one is
    // inserted.
    if (mySessionToDocuments.remove(fullBackendAppSession) != null) {
      logger.error("Lightweight backend documents weren't properly disposed in lightweight backend host, removed them explicitly.")
    }
    // The new map is stored bound to the solution lifetime, so it is removed from
    // mySessionToDocuments when that lifetime ends.
    ViewableMap<RdDocumentId, LightweightBackendDocumentInfo>().let { newDocuments ->
      mySessionToDocuments.put(lightweightSolutionLifetime, fullBackendAppSession, newDocuments)
      // The view callback runs for every entry that createDocument puts into the map. lt ends when
      // the entry is removed or the solution lifetime ends, and the remote document model is bound
      // to lt.
      newDocuments.view(lightweightSolutionLifetime) { lt, documentId, info ->
        val lightweightDocumentModelLifetime = info.lightweightDocumentLifetime
        val document = info.document
        val file = FileDocumentManager.getInstance().getFile(document)
        // The path is null for documents that FileDocumentManager cannot map to a file.
        val path = file?.path
        val lightweightDocumentModel = RiderLightweightBackendDocumentModel(documentId, path)
        lightweightBackendModel.documents.put(lt, documentId, lightweightDocumentModel)
        logger.info("Created lightweight backend document model for documentId='$documentId'")

        lightweightDocumentModelLifetime.onTermination {
          logger.info("Document model with documentId = '$documentId' was removed from lightweight backend model")
        }

        val text = document.text
        val versionHolder = info.documentVersionHolder
        // The first increment produces the version pair for the reset change, so the lightweight
        // backend starts from the full current text at a known version.
        val versions = versionHolder.incrementVersion(text)
        val resetDocumentChange = RdResetDocumentChange(text, documentId, versions.new, versions.old, "")
        logger.info("Document created, sending initial RdResetDocumentChange = $resetDocumentChange to lightweight backend..")
        lightweightDocumentModel.documentChanged.fire(resetDocumentChange)

        // The listener is disposed with the document's intersected lifetime, so it stops once
        // either the frontend document or the solution goes away.
        document.addDocumentListener(object : DocumentListener {
          override fun documentChanged(event: DocumentEvent) {
            // The listener is attached to one document only, so events for another document are
            // logged and ignored.
            if (event.document != document) {
              logger.error("Received document change for document='${event.document}', but expected for document='$document'")
              return
            }
            if (applyingLightweightBackendResult) {
              return
            }
            // The change is built with the same version holder, so every forwarded edit advances
            // the version that applyDocumentVersion later checks.
            val rdDocumentChange = createRdDocumentChange(event, versionHolder, false, documentId, "")
            lightweightDocumentModel.documentChanged.fire(rdDocumentChange)
            logger.traceWithStackIfEnabled { "Sent document change to lightweight backend: $rdDocumentChange" }
          }
        }, lightweightDocumentModelLifetime.createNestedDisposable())
      }
    }

    // Only editors of this project are replayed. allEditors is a lazy sequence, and both loops
    // below traverse it again.
    val allEditors = FrontendTextControlHost.getInstance(fullBackendAppSession).currentOpenedEditors
      .values
      .asSequence()
      .filter { it.project == project }
    val allDocuments = allEditors.map { it.document }.toSet()
    // Documents are created before editors. The set makes a document shown in several editors
    // produce one createDocument call, and createEditor calls it again anyway, which does nothing
    // for an id that is already present.
    for (document in allDocuments) {
      val documentSynchronizer = document.getDocumentSynchronizer(fullBackendAppSession)!!
      createDocument(documentSynchronizer)
    }
    for (editor in allEditors) {
      val synchronizer = editor.getEditorSynchronizer(fullBackendAppSession)!!
      createEditor(synchronizer)
    }

    logger.info("Finished initializing opened editors and settings in lightweight backend..")
  }

  private fun restoreSettings(project: Project) {
    updateLightweightBackendSettingsModel(project)
  }

  /**
   * Forwards caret, selection and scrolling changes from the frontend editor to the matching
   * lightweight text control model. It must be called on the EDT.
   */
  fun sendEditorChange(fullBackendAppSession: ClientAppSession, change: RdEditorChange) {
    ThreadingAssertions.assertEventDispatchThread()
    logger.traceWithStackIfEnabled { "Sending editor change to lightweight backend: $change" }
    val lightweightSolution = fullBackendAppSession.getLightweightSolution()
    if (lightweightSolution == null) {
      if (logger.isTraceEnabled) {
        logger.trace("Lightweight solution is not initialized yet, skipping editor change: $change")
      }
      return
    }
    // Changes caused by applying a lightweight backend result are not echoed back.
    if (applyingLightweightBackendResult) {
      if (logger.isTraceEnabled) {
        logger.trace("Currently applying lightweight backend result, so ignoring document change '$change'..")
      }
      return
    }

    // Only RdSelectionChangeBase and RdScrollingRequest pass; any other editor change is logged
    // and dropped.
    if (change !is RdSelectionChangeBase) {
      if (change !is RdScrollingRequest) {
        logger.warn("Not supported '${change.editorId}' editor change by lightweight backend for ${change.editorId}")
        return
      }
    }

    val textControlModel = tryToFindTextControlModelFor(fullBackendAppSession, change.editorId)
    if (textControlModel == null) {
      logger.error("Text control model not found for document with textControlId = '${change.editorId}'")
      return
    }
    textControlModel.selectionChanged.fire(change)
    logger.traceWithStackIfEnabled { "Sent editor change to lightweight backend: $change" }
  }

  private fun tryToFindTextControlModelFor(fullBackendAppSession: ClientAppSession,
                                           textControlId: TextControlId): RdLightweightBackendTextControlModel? {
    // getLightweightBackendModel asserts the solution is non-null, which holds here because
    // sendEditorChange checked it first.
    val textControlModel = fullBackendAppSession.getLightweightBackendModel().textControls[textControlId]
    if (textControlModel == null) {
      logger.error("Received change for unknown editor: '$textControlId'")
      return null
    }
    return textControlModel
  }

  /**
   * Reads the process id stored on the lightweight backend's own app session. It returns null when
   * no protocol host is set or no pid was stored. The cast assumes that session type.
   */
  fun getLightweightBackendPid(fullBackendAppSession: ClientAppSession): Long? {
    val lightweightProtocolHost = fullBackendAppSession.getLightweightProtocolHost() ?: return null
    return (lightweightProtocolHost.session as RiderLightweightBackendClientAppSession).getUserData(backendPidKey)
  }

  fun getLightweightBackendProtocol(fullBackendAppSession: ClientAppSession): IProtocol? {
    val lightweightProtocolHost = fullBackendAppSession.getLightweightProtocolHost() ?: return null
    return lightweightProtocolHost.protocol
  }

  internal fun getLightweightBackendSettingsModel(fullBackendAppSession: ClientAppSession): SettingsModel? {
    val lightweightProtocolHost = fullBackendAppSession.getLightweightProtocolHost() ?: return null
    return lightweightProtocolHost.protocol.settingsModel
  }

  /**
   * Pushes the project's settings into the lightweight backend's SettingsModel through the
   * session's SettingsSynchronizer. It does nothing when no protocol host is stored, and it must
   * run on the EDT.
   */
  internal fun updateLightweightBackendSettingsModel(project: Project) {
    ThreadingAssertions.assertEventDispatchThread()
    val fullBackendAppSession = project.getFrontendProjectSession().appSession
    val lightweightBackendSettingsModel = getLightweightBackendSettingsModel(fullBackendAppSession) ?: return
    fullBackendAppSession.service<SettingsSynchronizer>().updateSettingsModel(project, lightweightBackendSettingsModel)
  }

  /**
   * True only once initializeSolutionModel has stored the solution, which happens after the
   * backend reported isReady.
   */
  fun isLightweightBackendReady(fullBackendAppSession: ClientAppSession): Boolean {
    return fullBackendAppSession.getLightweightSolution() != null
  }

  /**
   * Throws if the solution is absent, so callers must check getLightweightSolution first.
   */
  private fun ClientAppSession.getLightweightBackendModel(): RiderLightweightBackendModel {
    return getLightweightSolution()!!.riderLightweightBackendModel
  }

  /**
   * Creates the lightweight text control model for one frontend editor, makes sure its document
   * exists first, keeps editor properties in sync, and sends the initial caret state.
   */
  fun createEditor(synchronizer: EditorSynchronizer) {
    val fullBackendAppSession = synchronizer.session
    val lightweightSolution = fullBackendAppSession.getLightweightSolution()
    if (lightweightSolution == null) {
      return
    }

    // The EDT check runs only after the readiness check, so calls made before the solution exists
    // return without asserting.
    ThreadingAssertions.assertEventDispatchThread()
    val editor = synchronizer.editor
    val document = editor.document
    if (document.isSandbox) {
      logger.info("Document = $document is sandbox, lightweight backend doesn't support it yet, skipping..")
      return
    }

    val documentId = document.getDocumentId(fullBackendAppSession)
    if (documentId == null) {
      Logger.getInstance(RiderLightweightBackendEditorSynchronizerListener::class.java).error("documentId == null")
      return
    }

    val creatingTextControlMessage = "Creating lightweight backend text control model for " +
                                     "documentId='${document.getDocumentId(fullBackendAppSession)}'"
    logger.info(creatingTextControlMessage)
    traceWithStackIfEnabled(logger, creatingTextControlMessage)
    val lightweightBackendModel = synchronizer.session.getLightweightBackendModel()
    val textControlId = synchronizer.textControlId

    logger.info("Trying to create lightweight document model for '$editor' before creating lightweight text control model..")
    val documentSynchronizer = document.getDocumentSynchronizer(fullBackendAppSession)!!
    createDocument(documentSynchronizer)

    val fullBackendTextControlModel = synchronizer.editorModel
    // The model lives only while both the frontend text control and the current solution live.
    val lightweightTextControlModelLifetime = fullBackendAppSession.intersectWithCurrentLightweightBackendSolutionLifetime(synchronizer.textControlLifetime)

    val lightweightTextControls = lightweightBackendModel.textControls
    // Each flowInto keeps the lightweight property equal to the full-backend one for that
    // lifetime, including the current value at the time of binding.
    val lightweightTextControlModel = RdLightweightBackendTextControlModel(textControlId, documentId, null, CreationSide.Frontend, emptyArray()).apply {
      fullBackendTextControlModel.isReadonly.flowInto(lightweightTextControlModelLifetime, isReadonly)
      fullBackendTextControlModel.tabSize.flowInto(lightweightTextControlModelLifetime, tabSize)
      fullBackendTextControlModel.rightMargin.flowInto(lightweightTextControlModelLifetime, rightMargin)
      fullBackendTextControlModel.useTab.flowInto(lightweightTextControlModelLifetime, useTab)
      fullBackendTextControlModel.indentSize.flowInto(lightweightTextControlModelLifetime, indentSize)
      fullBackendTextControlModel.continuousIndentSize.flowInto(lightweightTextControlModelLifetime, continuousIndentSize)
      fullBackendTextControlModel.smartTabs.flowInto(lightweightTextControlModelLifetime, smartTabs)
      fullBackendTextControlModel.spaceWidth.flowInto(lightweightTextControlModelLifetime, spaceWidth)
      fullBackendTextControlModel.focusChangedFromFrontend.flowInto(lightweightTextControlModelLifetime, focusChangedFromFrontend)
      fullBackendTextControlModel.visibleChangedFromFrontend.flowInto(lightweightTextControlModelLifetime, visibleChangedFromFrontend)
    }
    // A duplicate id is only warned about; the put below replaces the existing model with the new
    // one.
    if (lightweightTextControls.containsKey(textControlId)) {
      logger.warn("Text control model is already present for textControlId='$textControlId' in lightweight backend model, resetting to new one..")
    }
    lightweightTextControls.put(lightweightTextControlModelLifetime, textControlId, lightweightTextControlModel)
    logger.info("Created lightweight backend text control model for textControlId='$textControlId'")

    lightweightTextControlModelLifetime.onTermination {
      logger.info("Text control model with textControlId = '$textControlId' was removed from lightweight backend model")
    }

    // The initial snapshot carries the frontend synchronizer's current version, so the caret
    // offsets are read against that document state.
    val documentVersion = documentSynchronizer.version as RdDocumentVersion
    val caretModel = editor.caretModel
    val initialCaretState = createModelCaretState(caretModel, documentVersion)
    val initialCaretStateSnapshot = RdCaretStateSnapshot(false, initialCaretState, textControlId)
    lightweightTextControlModel.selectionChanged.fire(initialCaretStateSnapshot)
    logger.info("Initial caret state='$initialCaretState' was sent for textControlId='$textControlId'")
  }

  /**
   * Registers a frontend document in the session's map; the view in
   * restoreLightweightBackendModels then creates the remote model, sends the text and attaches the
   * listener.
   */
  fun createDocument(documentSynchronizer: DocumentSynchronizer) {
    val fullBackendAppSession = documentSynchronizer.session
    val lightweightSolution = fullBackendAppSession.getLightweightSolution()
    if (lightweightSolution == null) {
      return
    }
    val documents = mySessionToDocuments[fullBackendAppSession]
    if (documents == null) {
      logger.error("Couldn't find document list for $fullBackendAppSession")
      return
    }

    val documentId = documentSynchronizer.documentId
    // Ids already in the map are ignored, which makes repeated calls from the replay loop and
    // createEditor safe to make.
    if (documents.containsKey(documentId)) {
      logger.info("Lightweight document is already present for documentId='$documentId' in lightweight backend model, doing nothing..")
      return
    }

    val document = documentSynchronizer.document
    if (document.isSandbox) {
      logger.info("Document = $document is sandbox, lightweight backend doesn't support it yet, skipping..")
      return
    }

    val creatingDocumentMessage = "Creating lightweight backend document for documentId='${document.getDocumentId(fullBackendAppSession)}'"
    logger.info(creatingDocumentMessage)
    traceWithStackIfEnabled(logger, creatingDocumentMessage)

    val fullBackendDocumentModelLifetime = documentSynchronizer.documentLifetime
    // Only PatchEngineDocumentSynchronizer-backed documents are mirrored; any other synchronizer
    // is logged as an error and skipped.
    if (documentSynchronizer !is PatchEngineDocumentSynchronizer) {
      logger.error("Document synchronizer is not PatchEngineDocumentSynchronizer for ${document.printToString()}")
      return
    }

    // The entry is removed when either the frontend document or the current solution ends. A new
    // version holder starts at initialDocVersion for each registration.
    val lightweightDocumentLifetime = fullBackendAppSession.intersectWithCurrentLightweightBackendSolutionLifetime(fullBackendDocumentModelLifetime)
    val documentInfo = LightweightBackendDocumentInfo(lightweightDocumentLifetime, documentId, document,
                                                      DocumentVersionHolderImpl(initialDocVersion, documentId))
    documents.put(lightweightDocumentLifetime, documentId, documentInfo)
  }

  /**
   * Returns a lifetime that ends as soon as either input ends. It asserts that the solution
   * lifetime was stored, which initializeSolutionModel does together with the solution.
   */
  private fun ClientAppSession.intersectWithCurrentLightweightBackendSolutionLifetime(fullBackendDocumentModelLifetime: Lifetime): Lifetime {
    val solutionLifetime = getLightweightSolutionLifetime()!!
    return solutionLifetime.intersect(fullBackendDocumentModelLifetime)
  }

  /**
   * Suspends until the lightweight backend answers the request within the given lifetime. When no
   * solution is stored yet, it returns a failure response at once instead of calling it.
   */
  suspend fun executeEditorActionOrTypingAssist(
    fullBackendSession: ClientAppSession,
    lifetime: Lifetime,
    request: RdLightweightBackendRequest
  ): RdResponse? {
    val lightweightSolution = fullBackendSession.getLightweightSolution()
    if (lightweightSolution == null) {
      return RdFailureResponse("Lightweight backend isn't ready, can't execute action or typing assist. Request: $request", 0L)
    }
    return lightweightSolution.riderLightweightBackendModel.executeEditorActionOrTypingAssist.startSuspending(lifetime, request)
  }

  /**
   * Returns null, after the lookup logs an error, when the session has no document map or the id
   * is unknown.
   */
  fun getLightweightBackendDocumentVersion(fullBackendAppSession: ClientAppSession, project: Project, documentId: RdDocumentId): RdDocumentVersion? {
    return getLightweightBackendDocument(fullBackendAppSession, project, documentId)?.documentVersionHolder?.version
  }

  /**
   * Moves the local version holder to the version reported by a lightweight backend change, so
   * later forwarded edits build on that version.
   */
  internal fun applyDocumentVersion(
    change: RdDocumentChange,
    fullBackendAppSession: ClientAppSession,
    project: Project,
    documentId: RdDocumentId) {
    val lightweightBackendDocument =
      getLightweightBackendDocument(fullBackendAppSession, project, documentId)
    if (lightweightBackendDocument == null) {
      logger.error(
        "Couldn't apply updated document version from lightweight backend response for documentId = '$documentId', " +
        "because couldn't find lightweight backend document")
      return
    }
    val versionHolder = lightweightBackendDocument.documentVersionHolder
    // A mismatch is only logged and the reset still happens. For example, a holder at v4 receiving
    // old v5 and new v6 logs an error and ends at v6.
    if (change.oldVersion != versionHolder.version) {
      logger.error(
        "Unexpected version: ${versionHolder.version}, expected: ${change.oldVersion}. " +
        "change: ${change.printToString()}")
    }
    val newRemoteVersion = change.newVersion
    versionHolder.resetVersion(newRemoteVersion)
  }

  /**
   * Shared lookup that logs an error and returns null for a missing session map or an unknown
   * document id.
   */
  private fun getLightweightBackendDocument(
    fullBackendAppSession: ClientAppSession,
    project: Project,
    documentId: RdDocumentId
  ): LightweightBackendDocumentInfo? {
    val documents = mySessionToDocuments[fullBackendAppSession]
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
}
