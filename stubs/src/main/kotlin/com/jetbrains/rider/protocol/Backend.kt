// Stand-in of the backend processes. A process has a pid and a lifetime that ends when it is killed; it
// answers the models of the protocol host it serves from the input it receives.
package com.jetbrains.rider.protocol

import com.intellij.openapi.diagnostic.Attachment
import com.jetbrains.ide.model.loggers.RdReportedException
import com.jetbrains.ide.model.loggers.loggerModel
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.StatisticsEventLogMessage
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.riderLightweightBackendModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.ide.model.statisticsEventLogToolWindowLogMessageModel
import com.jetbrains.rider.model.rdShellModel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class StandInBackendProcess(pid: Long, private val lightweight: Boolean) : ReSharperProcessBase(pid) {
  /** The full backend's part; null on a lightweight backend. */
  var full: FullBackendStandIn? = null
    private set
  var lightweightBackend: LightweightBackendStandIn? = null
    private set

  private lateinit var host: ProtocolHostWithBackend

  fun serve(host: ProtocolHostWithBackend) {
    this.host = host
    host.session.putUserData(backendPidKey, pid)
    if (lightweight) lightweightBackend = LightweightBackendStandIn(this, host)
    else full = FullBackendStandIn(host)
  }

  /** One of this backend's loggers (named by [category]) reports an exception to the frontend over the logger model. */
  fun reportException(category: String, message: String, exception: Throwable, vararg attachments: Attachment) =
    host.protocol.loggerModel.exceptionReported.fire(RdReportedException(category, message, exception, attachments.toList()))
}

/** The full backend: sends the statistics log messages it is given once the frontend has called `initialize`. */
class FullBackendStandIn(host: ProtocolHostWithBackend) {
  val spellChecker = SpellCheckerBackendStandIn(host)
  private val statistics = host.protocol.statisticsEventLogToolWindowLogMessageModel
  private val pending = ArrayList<StatisticsEventLogMessage>()
  private var initialized = false

  init {
    answerSettingsTests(host.protocol)
    statistics.initialize.set {
      synchronized(pending) { initialized = true }
      flush()
    }
  }

  fun sendStatisticsMessages(vararg messages: StatisticsEventLogMessage) {
    synchronized(pending) { pending.addAll(messages) }
    flush()
  }

  private fun flush() {
    val toSend = synchronized(pending) {
      if (!initialized) return
      pending.toList().also { pending.clear() }
    }
    toSend.forEach { statistics.logStatisticsMessage.sync(it) }
  }
}

/**
 * The lightweight backend behind each lightweight protocol host: it reports ready once a solution is put in its solution model,
 * and keeps a copy of each document and text control the frontend mirrors into that solution while they are there; it runs
 * typed keys and editor actions on those copies (see [execute]) and answers the latency check at once, having nothing queued.
 */
class LightweightBackendStandIn(val process: StandInBackendProcess, val host: ProtocolHostWithBackend) {
  val documents = ConcurrentHashMap<RdDocumentId, MirroredDocument>()
  val textControls = ConcurrentHashMap<TextControlId, MirroredTextControl>()
  val settings: Map<String, String> get() = host.protocol.settingsModel.settings

  init {
    answerSettingsTests(host.protocol)
    host.protocol.rdShellModel.syncImpulseToCheckLatency.set { }
    host.protocol.solutionModel.solutions.view(process.backendProcessLifetime) { solutionLifetime, _, solution ->
      val model = solution.riderLightweightBackendModel
      model.executeEditorActionOrTypingAssist.set { execute(it) }
      model.documents.view(solutionLifetime) { lifetime, id, document ->
        val copy = MirroredDocument(id, document.path).also { documents[id] = it }
        lifetime.onTermination { documents.remove(id, copy) }
        document.documentChanged.advise(lifetime) { copy.apply(it) }
      }
      model.textControls.view(solutionLifetime) { lifetime, id, textControl ->
        val mirror = MirroredTextControl(textControl).also { textControls[id] = it }
        lifetime.onTermination { textControls.remove(id, mirror) }
        textControl.selectionChanged.advise(lifetime) { mirror.apply(it) }
      }
      CompletableFuture.runAsync {
        if (process.backendProcessLifetime.isAlive) solution.riderLightweightBackendModel.isReady.set(true)
      }
    }
  }
}
