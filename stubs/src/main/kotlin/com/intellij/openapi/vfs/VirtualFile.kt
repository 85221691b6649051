// Stand-in of the IDE platform: virtual files. A deleted file is no longer valid.
package com.intellij.openapi.vfs

import com.intellij.lang.Language
import com.intellij.openapi.util.UserDataHolderBase

abstract class VirtualFile : UserDataHolderBase() {
  abstract val name: String
  abstract val path: String
  abstract fun contentsToText(): String
  open val language: Language? get() = null

  @Volatile var isValid: Boolean = true
    private set

  open fun delete(requestor: Any?) {
    isValid = false
  }

  override fun toString() = path
}
