// Stand-in of the IDE platform's spell checker quick fixes: the rename fix comes from the first registered
// factory (`spellchecker.quickFixFactory`), else it is the platform's own, which puts the spell checker's
// first suggestion in place of the word.
package com.intellij.spellchecker.quickfixes

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.util.startOffset
import com.intellij.spellchecker.SpellCheckerManager

open class SpellCheckerQuickFixFactory {
  open fun createRename(element: PsiElement): LocalQuickFix? = RenameTo()

  companion object {
    val EP_NAME = ExtensionPointName<SpellCheckerQuickFixFactory>("com.intellij.spellchecker.quickFixFactory")

    fun rename(element: PsiElement): LocalQuickFix = EP_NAME.extensionList.firstNotNullOfOrNull { it.createRename(element) } ?: RenameTo()
  }
}

class RenameTo : LocalQuickFix {
  override fun getFamilyName(): String = "Rename to"

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    val document = PsiDocumentManager.getInstance(project).getDocument(descriptor.psiElement.containingFile) ?: return
    val range = descriptor.textRangeInElement.shiftRight(descriptor.psiElement.startOffset)
    val suggestion = SpellCheckerManager.getInstance(project).getSuggestions(range.substring(document.text)).firstOrNull() ?: return
    document.replaceString(range.startOffset, range.endOffset, suggestion)
  }
}
