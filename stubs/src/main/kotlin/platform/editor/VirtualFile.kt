// Stand-in of the IDE platform: files, with a path, their text and, when known, their language.
package com.intellij.openapi.vfs

import com.intellij.lang.Language

data class VirtualFile(val path: String, val text: String = "", val language: Language? = null) {
  val name: String get() = path.substringAfterLast('/')
}
