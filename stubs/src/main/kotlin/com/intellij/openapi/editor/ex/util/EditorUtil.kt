// Stand-in of the IDE platform: editor utilities.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor

object EditorUtil {
  /** The data an action invoked in [editor] sees: the editor and its project. */
  fun getEditorDataContext(editor: Editor): DataContext =
    SimpleDataContext.builder().add(CommonDataKeys.EDITOR, editor).add(CommonDataKeys.PROJECT, editor.project).build()
}
