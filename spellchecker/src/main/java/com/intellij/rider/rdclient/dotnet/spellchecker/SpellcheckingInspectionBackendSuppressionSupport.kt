/*
 * Supplies suppression info for the spell-checking inspection from targets the backend computed:
 * for that tool id it finds the targets covering the element's range and reports their shared
 * severity id, and for any other tool id it returns null.
 */
package com.intellij.rider.rdclient.dotnet.spellchecker

import com.intellij.openapi.components.service
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.spellchecker.inspections.SpellCheckingInspection
import com.jetbrains.rider.inspections.suppression.IdeaInspectionBackendSuppressionSupport
import com.jetbrains.rider.inspections.suppression.InspectionSuppressionInfo
import com.jetbrains.rider.spellChecker.RiderSpellCheckingTargetsService

internal class SpellcheckingInspectionBackendSuppressionSupport : IdeaInspectionBackendSuppressionSupport {
  override fun tryGetSuppressionInfo(element: PsiElement, toolId: String): InspectionSuppressionInfo? {
    if (toolId == SpellCheckingInspection.SPELL_CHECKING_INSPECTION_TOOL_NAME) {
      // The severity may be null here, yet the info is still returned, carrying the tool id.
      val severityId = getSeverityIdForElement(element)
      return InspectionSuppressionInfo(toolId, severityId)
    }

    return null
  }

  private fun getSeverityIdForElement(element: PsiElement): String? {
    val project = element.project
    val document = element.containingFile.let { PsiDocumentManager.getInstance(project).getDocument(it) }
    if (document == null)
      return null

    val spellCheckingTargetsService = project.service<RiderSpellCheckingTargetsService>()
    val targets = spellCheckingTargetsService.getTargets(document, element.textRange)
    if (targets.isNullOrEmpty())
      return null

    // Example: severity ids A, A, B reduce to A, B; two remain, so null is returned.
    val severities = targets.map { it.severityId }.distinct()
    if (severities.size == 1)
      return severities[0]

    // targets disagree on severity, so there is no single severity id
    return null
  }
}
