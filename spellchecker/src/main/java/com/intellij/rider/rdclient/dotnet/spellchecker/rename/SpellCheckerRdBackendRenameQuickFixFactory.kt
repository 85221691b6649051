/*
 * Picks the rename fix for a spelling problem. The first strategy registered for the element's
 * language that claims the element decides it: a backend strategy yields BackendRenameTo; any
 * other strategy, or no match, falls back to the default rename.
 */
package com.intellij.rider.rdclient.dotnet.spellchecker.rename

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiElement
import com.intellij.rider.rdclient.dotnet.spellchecker.strategy.BackendLanguageSpellcheckingStrategy
import com.intellij.spellchecker.quickfixes.SpellCheckerQuickFixFactory
import com.intellij.spellchecker.tokenizer.LanguageSpellchecking

@Suppress("UnstableApiUsage")
class SpellCheckerRdBackendRenameQuickFixFactory : SpellCheckerQuickFixFactory() {
  override fun createRename(element: PsiElement): LocalQuickFix? {
    // Elements handled by a backend-driven strategy get a rename fix that delegates to the backend
    val language = element.language
    // Only the first strategy that claims the element is consulted, so registration order matters.
    LanguageSpellchecking.INSTANCE.allForLanguage(language).firstOrNull { it.isMyContext(element) }?.let {
      return if (it is BackendLanguageSpellcheckingStrategy) {
        BackendRenameTo()
      } else {
        super.createRename(element)
      }
    }

    return super.createRename(element)
  }
}
