// Stand-in of the IDE platform's spell checker: the project's spell checker manager over its engine.
package com.intellij.spellchecker

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.spellchecker.engine.SpellCheckerEngine

@Service(Service.Level.PROJECT)
class SpellCheckerManager {
  val spellChecker: SpellCheckerEngine? = SpellCheckerEngine()

  fun hasProblem(word: String): Boolean = spellChecker?.isCorrect(word) == false

  fun getSuggestions(text: String): List<String> = spellChecker?.getSuggestions(text).orEmpty()

  companion object {
    fun getInstance(project: Project): SpellCheckerManager = project.service()
  }
}
