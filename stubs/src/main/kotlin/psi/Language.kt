// Stand-in of the IDE platform: languages.
package com.intellij.lang

open class Language(val id: String) {
  override fun toString() = "Language: $id"
}
