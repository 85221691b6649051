// Stand-in of the IDE platform's spell checker dictionaries and the custom dictionary providers
// (`spellchecker.dictionary.customDictionaryProvider`). The host's own provider reads a `.dic` file of one
// word per line.
package com.intellij.spellchecker.dictionary

import com.intellij.openapi.extensions.ExtensionPointName
import java.io.File

interface Dictionary {
  val name: String

  /** True when the dictionary holds the word; false or null when it does not (null: it cannot tell). */
  fun contains(word: String): Boolean?
  fun getWords(): Set<String>
}

interface EditableDictionary : Dictionary {
  fun addToDictionary(word: String?)
  fun addToDictionary(words: Collection<String>?)
  fun removeFromDictionary(word: String?)
  fun replaceAll(words: Collection<String>?)
  fun clear()
  fun getEditableWords(): Set<String>
  fun getCamelCaseWords(): Set<String>
}

interface CustomDictionaryProvider {
  fun isApplicable(path: String): Boolean
  fun get(path: String): Dictionary?

  companion object {
    val EP_NAME = ExtensionPointName<CustomDictionaryProvider>("com.intellij.spellchecker.dictionary.customDictionaryProvider")
  }
}

class WordListDictionaryProvider : CustomDictionaryProvider {
  override fun isApplicable(path: String): Boolean = path.endsWith(".dic")

  /** The file's words, named by its path; null when the file cannot be read. */
  override fun get(path: String): Dictionary? {
    val words = runCatching { File(path).readLines() }.getOrNull()?.map { it.trim().lowercase() }?.filter { it.isNotEmpty() }?.toSet() ?: return null
    return object : Dictionary {
      override val name = path
      override fun contains(word: String): Boolean = word in words
      override fun getWords(): Set<String> = words
    }
  }
}
