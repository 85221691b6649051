// Stand-in of the .NET frontend: suppressing a frontend inspection through the backend. The host asks the
// registered supports (`rider.inspectionBackendSuppressionSupport`) in turn; the first answer counts.
package com.jetbrains.rider.inspections.suppression

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

data class InspectionSuppressionInfo(val toolId: String, val severityId: String?)

interface IdeaInspectionBackendSuppressionSupport {
  fun tryGetSuppressionInfo(element: PsiElement, toolId: String): InspectionSuppressionInfo?

  companion object {
    val EP_NAME = ExtensionPointName<IdeaInspectionBackendSuppressionSupport>("com.intellij.rider.inspectionBackendSuppressionSupport")

    fun getSuppressionInfo(element: PsiElement, toolId: String): InspectionSuppressionInfo? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.tryGetSuppressionInfo(element, toolId) }
  }
}
