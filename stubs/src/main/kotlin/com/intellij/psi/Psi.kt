// Stand-in of the IDE platform: a small PSI tree. Elements know their text, range in the file, language
// (their own or their parent's) and file; a file's document is its virtual file's document.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  val language: Language
  val containingFile: PsiFile
  val parent: PsiElement?
  val children: Array<PsiElement>
  val firstChild: PsiElement? get() = children.firstOrNull()
  val text: String
  val textRange: TextRange

  /** The leaf at [offset], counted from this element's start. */
  fun findElementAt(offset: Int): PsiElement?
}

interface PsiFile : PsiElement {
  val name: String
  val virtualFile: VirtualFile
}

@Service(Service.Level.PROJECT)
class PsiDocumentManager {
  fun getDocument(file: PsiFile): Document? = FileDocumentManager.getInstance().getDocument(file.virtualFile)

  companion object {
    fun getInstance(project: Project): PsiDocumentManager = project.service()
  }
}
