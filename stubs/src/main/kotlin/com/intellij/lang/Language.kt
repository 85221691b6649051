// Stand-in of the IDE platform: languages and extensions registered per language in plugin.xml (an
// extension whose `language` attribute is the language's id).
package com.intellij.lang

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginDescriptors

abstract class Language(val id: String) {
  override fun toString() = "Language: $id"
}

open class LanguageExtension<T : Any>(private val pointName: String) {
  fun allForLanguage(language: Language): List<T> =
    ExtensionPointName<T>(pointName).let { point -> PluginDescriptors.beans(pointName).filter { it.attributes["language"] == language.id }.map { point.instanceOf(it) } }

  fun forLanguage(language: Language): T? = allForLanguage(language).firstOrNull()
}
