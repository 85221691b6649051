// Stand-in of the IDE platform: the language of the file an editor shows.
package com.intellij.psi.util

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project

object PsiUtilBase {
  @Suppress("UNUSED_PARAMETER")
  fun getLanguageInEditor(editor: Editor, project: Project): Language? =
    FileDocumentManager.getInstance().getFile(editor.document)?.language
}
