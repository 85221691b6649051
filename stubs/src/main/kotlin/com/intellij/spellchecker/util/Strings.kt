// Stand-in of the IDE platform's spell checker string utilities.
package com.intellij.spellchecker.util

object Strings {
  /** Lower case letters and an upper case one after the first character, as in "camelCase". */
  fun isMixedCase(word: String): Boolean = word.any { it.isLowerCase() } && word.drop(1).any { it.isUpperCase() }
}
