/*
 * Spellchecks an element using words that backend-computed targets supply, rather than text the
 * strategy splits itself. For a leaf it fetches the targets covering the element's range from
 * RiderSpellCheckingTargetsService and wraps them in TargetsDrivenTokenizer. The tokenizer filters
 * targets by inspected scope and reports each word range lying inside the element as a token.
 * Every element fits every scope here, so scope filtering happens only in the tokenizer.
 * Suppression is never reported as active, though suppress actions come from the language's
 * registered suppressor.
 */
package com.intellij.rider.rdclient.dotnet.spellchecker.strategy

import com.intellij.codeInspection.LanguageInspectionSuppressors
import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.lang.Language
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.asTextRange
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.startOffset
import com.intellij.spellchecker.inspections.SpellCheckingInspection
import com.intellij.spellchecker.inspections.SpellCheckingInspection.SpellCheckingScope.Code
import com.intellij.spellchecker.inspections.SpellCheckingInspection.SpellCheckingScope.Comments
import com.intellij.spellchecker.inspections.SpellCheckingInspection.SpellCheckingScope.Literals
import com.intellij.spellchecker.inspections.Splitter
import com.intellij.spellchecker.tokenizer.SuppressibleSpellcheckingStrategy
import com.intellij.spellchecker.tokenizer.TokenConsumer
import com.intellij.spellchecker.tokenizer.Tokenizer
import com.intellij.util.Consumer
import com.jetbrains.rider.model.SpellCheckerTargetType
import com.jetbrains.rider.spellChecker.RiderSpellCheckingTarget
import com.jetbrains.rider.spellChecker.RiderSpellCheckingTargetsService

abstract class BackendLanguageSpellcheckingStrategy(private val language: Language) : SuppressibleSpellcheckingStrategy(),
                                                                                      DumbAware {

  /**
   * Always true; scope is applied per target inside TargetsDrivenTokenizer instead.
   */
  override fun elementFitsScope(element: PsiElement, scope: Set<SpellCheckingInspection.SpellCheckingScope>?): Boolean = true

  override fun getTokenizer(element: PsiElement, scope: Set<SpellCheckingInspection.SpellCheckingScope>): Tokenizer<*> {
    // Only leaves are tokenized; a parent's range contains its children's, so it would report the
    // same target words again.
    if (element.firstChild != null) {
      return EMPTY_TOKENIZER
    }
    val project = element.project
    val document = element.containingFile.let { PsiDocumentManager.getInstance(project).getDocument(it) }
    if (document == null)
      return EMPTY_TOKENIZER

    val spellCheckingTargetsService = project.service<RiderSpellCheckingTargetsService>()
    val targets = spellCheckingTargetsService.getTargets(document, element.textRange)
    // A null target list yields no tokens; an empty list reaches the tokenizer and produces none
    // either.
    if (targets == null)
      return EMPTY_TOKENIZER

    return TargetsDrivenTokenizer(targets, scope)
  }

  override fun isSuppressedFor(element: PsiElement, name: String): Boolean {
    return false
  }

  override fun getSuppressActions(element: PsiElement, name: String): Array<SuppressQuickFix> {
    // Uses the suppressor registered for this strategy's language rather than guessing it from the element
    return LanguageInspectionSuppressors.INSTANCE.forLanguage(language)?.getSuppressActions(element, name) ?: emptyArray<SuppressQuickFix>()
  }

  class TargetsDrivenTokenizer(private val targets: List<RiderSpellCheckingTarget>,
                               private val scope: Set<SpellCheckingInspection.SpellCheckingScope>) : Tokenizer<PsiElement>() {
    override fun tokenize(element: PsiElement, consumer: TokenConsumer) {
      val elementText = element.text
      val elementRange = element.textRange
      for (target in targets) {
        // skip targets whose kind is outside the inspected scope
        if (target.targetType == SpellCheckerTargetType.IDENTIFIER && !scope.contains(Code)
            || target.targetType == SpellCheckerTargetType.LITERAL && !scope.contains(Literals)
            || target.targetType == SpellCheckerTargetType.COMMENT && !scope.contains(Comments)) continue

        for (wordMarker in target.wordsRangeMarkers) {
          // Markers with no current range are skipped.
          val wordRange = wordMarker.asTextRange ?: continue
          // A target can reach beyond this leaf, so only words lying wholly inside it are reported
          // here.
          if (!elementRange.contains(wordRange))
            continue
          // Turns the document offset into an element-relative one: a word at 120..125 in an
          // element starting at 118 becomes 2..7.
          val rangeInElement = wordRange.shiftLeft(element.startOffset)
          // Offset 0 plus the in-element range locate the word; the boolean marks identifiers, and
          // DummySplitter keeps the range whole.
          consumer.consumeToken(element, elementText, target.targetType == SpellCheckerTargetType.IDENTIFIER, 0, rangeInElement,
                                DummySplitter)
        }
      }
    }

    override fun getHighlightingRange(element: PsiElement, offset: Int, textRange: TextRange): TextRange {
      return super.getHighlightingRange(element, offset, textRange)
    }

    object DummySplitter: Splitter {
      /**
       * Hands back the range unsplit, because each target word range is already one word.
       */
      override fun split(text: String?, range: TextRange, consumer: Consumer<TextRange>) {
        consumer.consume(range)
      }
    }
  }
}
