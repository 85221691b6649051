// Stand-in of the IDE platform: action events and the data they carry.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class DataKey<T>(val name: String) {
  override fun toString() = name
}

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}

object CommonDataKeys {
  val EDITOR = DataKey<Editor>("editor")
  val PROJECT = DataKey<Project>("project")
}

/**
 * Presentation carries nothing here, unlike the platform's, which holds an action's text, icon and
 * enabled and visible state.
 */
class Presentation

class AnActionEvent(val dataContext: DataContext, val place: String, val presentation: Presentation?) {
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    fun createFromDataContext(place: String, presentation: Presentation?, dataContext: DataContext): AnActionEvent =
      AnActionEvent(dataContext, place, presentation)
  }
}
