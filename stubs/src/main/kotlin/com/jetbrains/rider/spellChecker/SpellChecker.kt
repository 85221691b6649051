// Stand-in of the .NET frontend's spell checking: the targets service holds the backend's spell-checking
// targets per document as range markers, made on first request and dropped when the backend replaces them.
package com.jetbrains.rider.spellChecker

import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.asTextRange
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.TextRange
import com.jetbrains.rider.model.RdSpellCheckingTarget
import com.jetbrains.rider.model.spellCheckerModel
import com.jetbrains.rider.projectView.solution
import java.util.concurrent.ConcurrentHashMap

class RiderSpellCheckingTarget(document: Document, target: RdSpellCheckingTarget) {
  val targetType = target.targetType
  val severityId = target.severityId
  val rangeMarker: RangeMarker = document.createRangeMarker(target.range.startOffset, target.range.endOffset)
  val wordsRangeMarkers: List<RangeMarker> = target.words.map { document.createRangeMarker(it.startOffset, it.endOffset) }

  internal fun dispose() = (wordsRangeMarkers + rangeMarker).forEach { it.dispose() }
}

@Service(Service.Level.PROJECT)
class RiderSpellCheckingTargetsService(project: Project) {
  private val model = project.solution.spellCheckerModel
  private val targets = ConcurrentHashMap<String, List<RiderSpellCheckingTarget>>()

  init {
    model.targets.view(project.lifetime) { lifetime, path, _ ->
      lifetime.onTermination { targets.remove(path)?.forEach { it.dispose() } }
    }
  }

  /** The document's targets that overlap [range]; null when the backend sent none for the document. */
  fun getTargets(document: Document, range: TextRange): List<RiderSpellCheckingTarget>? {
    val path = FileDocumentManager.getInstance().getFile(document)?.path ?: return null
    val sent = model.targets[path] ?: return null
    return targets.getOrPut(path) { sent.map { RiderSpellCheckingTarget(document, it) } }
      .filter { target -> target.rangeMarker.asTextRange?.let { range.intersectsStrict(it) } == true }
  }
}
