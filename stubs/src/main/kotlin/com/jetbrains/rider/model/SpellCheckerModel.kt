// Stand-in of the protocol's generated spell checker model: the backend's dictionaries (each a set of
// words), the spell-checking targets it found per document (by file path: the target's range, kind,
// severity and the ranges of its misspelled words) and the signal that its engine must update.
package com.jetbrains.rider.model

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.ViewableSet

enum class SpellCheckerTargetType { IDENTIFIER, LITERAL, COMMENT }

class RdDictionary {
  val content = ViewableSet<String>()
}

data class RdTextRange(val startOffset: Int, val endOffset: Int)

data class RdSpellCheckingTarget(val targetType: SpellCheckerTargetType, val range: RdTextRange, val severityId: String, val words: List<RdTextRange>)

class SpellCheckerModel {
  val dictionaries = ViewableMap<String, RdDictionary>()
  val targets = ViewableMap<String, List<RdSpellCheckingTarget>>()
  val engineUpdated = Signal<Boolean>()
}

val Solution.spellCheckerModel: SpellCheckerModel get() = getOrCreateExtension(SpellCheckerModel::class.java) { SpellCheckerModel() }
