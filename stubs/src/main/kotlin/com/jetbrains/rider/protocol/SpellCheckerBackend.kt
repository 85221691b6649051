// Stand-in of the full backend's spell checker: the words of its dictionaries are the words it knows; asked
// to check regions of a document's text, it reports as targets the regions holding words it does not
// know, with those words' ranges.
package com.jetbrains.rider.protocol

import com.jetbrains.rd.ide.model.solution
import com.jetbrains.rider.model.RdDictionary
import com.jetbrains.rider.model.RdSpellCheckingTarget
import com.jetbrains.rider.model.RdTextRange
import com.jetbrains.rider.model.SpellCheckerTargetType
import com.jetbrains.rider.model.spellCheckerModel

class SpellCheckerBackendStandIn(host: ProtocolHostWithBackend) {
  val model = host.protocol.solution.spellCheckerModel

  data class Region(val type: SpellCheckerTargetType, val startOffset: Int, val endOffset: Int, val severityId: String)

  /** The backend's dictionary of this name, made on first use. */
  fun dictionary(name: String): RdDictionary = synchronized(model) {
    model.dictionaries[name] ?: RdDictionary().also { model.dictionaries[name] = it }
  }

  fun check(path: String, text: String, vararg regions: Region) {
    val known = model.dictionaries.values.flatMap { it.content }.map { it.lowercase() }.toSet()
    model.targets[path] = regions.mapNotNull { region ->
      val words = wordPattern.findAll(text, region.startOffset).takeWhile { it.range.last < region.endOffset }
        .filter { it.value.lowercase() !in known }.map { RdTextRange(it.range.first, it.range.last + 1) }.toList()
      RdSpellCheckingTarget(region.type, RdTextRange(region.startOffset, region.endOffset), region.severityId, words).takeIf { words.isNotEmpty() }
    }
  }

  private companion object {
    val wordPattern = Regex("\\p{Lu}?\\p{Ll}+|\\p{Lu}+(?!\\p{Ll})")
  }
}
