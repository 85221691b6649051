// Stand-in of the IDE platform: quick fixes, problem descriptors and inspection suppressors registered per
// language (`lang.inspectionSuppressor`).
package com.intellij.codeInspection

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface LocalQuickFix {
  fun getFamilyName(): String
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
  /**
   * Every preview here is EMPTY, while the platform's default applies the fix to a copy of the
   * file to show a diff.
   */
  fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY
}

interface SuppressQuickFix : LocalQuickFix

interface ProblemDescriptor {
  val psiElement: PsiElement
  /** The problem's range, counted from the element's start. */
  val textRangeInElement: TextRange
  val descriptionTemplate: String
  val fixes: Array<LocalQuickFix>
}

class ProblemDescriptorBase(
  override val psiElement: PsiElement,
  override val textRangeInElement: TextRange,
  override val descriptionTemplate: String,
  override val fixes: Array<LocalQuickFix>,
) : ProblemDescriptor {
  override fun toString() = descriptionTemplate
}

interface InspectionSuppressor {
  fun getSuppressActions(element: PsiElement?, toolId: String): Array<SuppressQuickFix>
}

object LanguageInspectionSuppressors {
  val INSTANCE = LanguageExtension<InspectionSuppressor>("com.intellij.lang.inspectionSuppressor")
}
