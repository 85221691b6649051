// Stand-in of the IDE platform: a virtual file held in memory.
package com.intellij.testFramework

import com.intellij.openapi.vfs.VirtualFile

class LightVirtualFile(override val name: String, private val content: CharSequence) : VirtualFile() {
  override val path: String get() = "/$name"
  override fun contentsToText(): String = content.toString()
}
