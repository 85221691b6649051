// Stand-in of the IDE platform's spell checker: strategies registered per language (`spellchecker.support`)
// hand out tokenizers, which hand each text range to check to a token consumer.
package com.intellij.spellchecker.tokenizer

import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.spellchecker.inspections.SpellCheckingInspection.SpellCheckingScope
import com.intellij.spellchecker.inspections.Splitter

abstract class TokenConsumer {
  /** [rangeToCheck] is a range of [text]; [offset] is where [text] starts in [element]. */
  abstract fun consumeToken(element: PsiElement, text: String, useRename: Boolean, offset: Int, rangeToCheck: TextRange, splitter: Splitter)
}

abstract class Tokenizer<T : PsiElement> {
  abstract fun tokenize(element: T, consumer: TokenConsumer)

  /** The range to highlight in the element for a word found at [textRange] of a text starting at [offset]. */
  open fun getHighlightingRange(element: PsiElement, offset: Int, textRange: TextRange): TextRange =
    TextRange.from(offset + textRange.startOffset, textRange.length)
}

abstract class SpellcheckingStrategy {
  open fun isMyContext(element: PsiElement): Boolean = true
  abstract fun elementFitsScope(element: PsiElement, scope: Set<SpellCheckingScope>?): Boolean
  abstract fun getTokenizer(element: PsiElement, scope: Set<SpellCheckingScope>): Tokenizer<*>

  companion object {
    val EMPTY_TOKENIZER: Tokenizer<PsiElement> = object : Tokenizer<PsiElement>() {
      override fun tokenize(element: PsiElement, consumer: TokenConsumer) {}
    }
  }
}

abstract class SuppressibleSpellcheckingStrategy : SpellcheckingStrategy() {
  abstract fun isSuppressedFor(element: PsiElement, name: String): Boolean
  abstract fun getSuppressActions(element: PsiElement, name: String): Array<SuppressQuickFix>
}

object LanguageSpellchecking {
  val INSTANCE = LanguageExtension<SpellcheckingStrategy>("com.intellij.spellchecker.support")
}
