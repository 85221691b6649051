// Stand-in of the IDE platform's spell checker settings: setting the custom dictionary paths publishes them
// on the project's message bus.
package com.intellij.spellchecker.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

interface CustomDictionarySettingsListener {
  fun customDictionaryPathsChanged(newPaths: MutableList<String>)

  companion object {
    val TOPIC = Topic(CustomDictionarySettingsListener::class.java)
  }
}

@Service(Service.Level.PROJECT)
class SpellCheckerSettings(private val project: Project) {
  @Volatile var customDictionariesPaths: List<String> = emptyList()
    set(value) {
      field = value
      project.messageBus.syncPublisher(CustomDictionarySettingsListener.TOPIC).customDictionaryPathsChanged(value.toMutableList())
    }

  companion object {
    fun getInstance(project: Project): SpellCheckerSettings = project.service()
  }
}
