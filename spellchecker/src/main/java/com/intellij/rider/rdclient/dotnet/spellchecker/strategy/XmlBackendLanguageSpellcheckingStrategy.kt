/*
 * Claims an element when its containing file, not the element itself, has the strategy's language;
 * all else is inherited unchanged.
 */
package com.intellij.rider.rdclient.dotnet.spellchecker.strategy

import com.intellij.lang.Language
import com.intellij.psi.PsiElement

@Suppress("UnstableApiUsage")
abstract class XmlBackendLanguageSpellcheckingStrategy(private val language: Language) : BackendLanguageSpellcheckingStrategy(language) {
  override fun isMyContext(element: PsiElement): Boolean =
    element.containingFile.language == language
}
