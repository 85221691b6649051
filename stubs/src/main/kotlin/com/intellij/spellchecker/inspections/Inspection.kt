// Stand-in of the IDE platform's spell checking inspection: every element of a file goes to the first
// strategy of its language that claims it; the words its tokenizer hands out within the scope that the
// spell checker rejects are the problems, with the rename fix for identifiers.
package com.intellij.spellchecker.inspections

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemDescriptorBase
import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.spellchecker.SpellCheckerManager
import com.intellij.spellchecker.quickfixes.SpellCheckerQuickFixFactory
import com.intellij.spellchecker.tokenizer.LanguageSpellchecking
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy
import com.intellij.spellchecker.tokenizer.SuppressibleSpellcheckingStrategy
import com.intellij.spellchecker.tokenizer.TokenConsumer
import com.intellij.spellchecker.tokenizer.Tokenizer
import com.intellij.util.Consumer

interface Splitter {
  fun split(text: String?, range: TextRange, consumer: Consumer<TextRange>)
}

class SpellCheckingInspection {
  enum class SpellCheckingScope { Comments, Literals, Code }

  fun checkFile(file: PsiFile, scope: Set<SpellCheckingScope>): List<ProblemDescriptor> {
    val manager = SpellCheckerManager.getInstance(file.project)
    val problems = ArrayList<ProblemDescriptor>()
    for (element in elementsOf(file)) {
      val strategy = strategyFor(element) ?: continue
      if (!strategy.elementFitsScope(element, scope)) continue
      @Suppress("UNCHECKED_CAST")
      val tokenizer = strategy.getTokenizer(element, scope) as Tokenizer<PsiElement>
      tokenizer.tokenize(element, object : TokenConsumer() {
        override fun consumeToken(element: PsiElement, text: String, useRename: Boolean, offset: Int, rangeToCheck: TextRange, splitter: Splitter) =
          splitter.split(text, rangeToCheck) { range ->
            val word = range.substring(text)
            if (!manager.hasProblem(word)) return@split
            val fixes: Array<LocalQuickFix> = if (useRename) arrayOf(SpellCheckerQuickFixFactory.rename(element)) else emptyArray()
            problems += ProblemDescriptorBase(element, tokenizer.getHighlightingRange(element, offset, range), "Typo: In word '$word'", fixes)
          }
      })
    }
    return problems
  }

  fun getBatchSuppressActions(element: PsiElement?): Array<SuppressQuickFix> =
    element?.let { (strategyFor(it) as? SuppressibleSpellcheckingStrategy)?.getSuppressActions(it, SPELL_CHECKING_INSPECTION_TOOL_NAME) } ?: emptyArray()

  private fun elementsOf(element: PsiElement): Sequence<PsiElement> =
    sequenceOf(element) + element.children.asSequence().flatMap { elementsOf(it) }

  private fun strategyFor(element: PsiElement): SpellcheckingStrategy? =
    LanguageSpellchecking.INSTANCE.allForLanguage(element.language).firstOrNull { it.isMyContext(element) }

  companion object {
    const val SPELL_CHECKING_INSPECTION_TOOL_NAME = "SpellCheckingInspection"
  }
}
