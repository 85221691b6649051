// Stand-in of the IDE platform: a virtual file held in memory.
package com.intellij.testFramework

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile

class LightVirtualFile(override val name: String, private val content: CharSequence, override val language: Language? = null) : VirtualFile() {
  override val path: String get() = "/$name"
  override fun contentsToText(): String = content.toString()
}
