// Stand-in of the IDE platform: PSI elements built by the host from leaves and composites; a file's text
// is the text of its leaves and its virtual file holds that text.
package com.intellij.psi.impl

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile

abstract class PsiElementBase(private val ownLanguage: Language?) : PsiElement {
  final override var parent: PsiElement? = null
    private set
  private var offsetInParent = 0

  override val project: Project get() = containingFile.project
  override val language: Language get() = ownLanguage ?: parent!!.language
  override val containingFile: PsiFile get() = generateSequence(this as PsiElement) { it.parent }.last() as PsiFile
  override val textRange: TextRange
    get() = TextRange.from((parent?.textRange?.startOffset ?: 0) + offsetInParent, text.length)

  protected fun adopt(children: Array<out PsiElement>) {
    var offset = 0
    for (child in children) {
      child as PsiElementBase
      child.parent = this
      child.offsetInParent = offset
      offset += child.text.length
    }
  }

  override fun findElementAt(offset: Int): PsiElement? {
    if (offset !in 0 until text.length) return null
    if (children.isEmpty()) return this
    val child = children.first { offset - (it as PsiElementBase).offsetInParent < it.text.length } as PsiElementBase
    return child.findElementAt(offset - child.offsetInParent)
  }

  override fun toString() = "${javaClass.simpleName}('$text')"
}

class LeafPsiElement(override val text: String, language: Language? = null) : PsiElementBase(language) {
  override val children: Array<PsiElement> get() = emptyArray()
}

open class CompositePsiElement(vararg children: PsiElement, language: Language? = null) : PsiElementBase(language) {
  final override val children: Array<PsiElement> = arrayOf(*children)
  final override val text: String = children.joinToString("") { it.text }

  init {
    adopt(children)
  }
}

class PsiFileImpl(override val project: Project, override val name: String, override val language: Language, vararg children: PsiElement) :
  CompositePsiElement(*children), PsiFile {
  override val virtualFile: VirtualFile = LightVirtualFile(name, text, language)
}
