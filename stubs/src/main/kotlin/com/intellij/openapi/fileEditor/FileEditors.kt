// Stand-in of the IDE platform: a file's document (one per valid file, made from its content on first
// request) and the project's file editors (a text editor per opened file; the last opened is selected).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap

@Service
class FileDocumentManager {
  fun getDocument(file: VirtualFile): Document? {
    if (!file.isValid) return null
    return synchronized(file) {
      file.getUserData(documentKey) ?: DocumentImpl(file.contentsToText()).also {
        it.putUserData(fileKey, file)
        file.putUserData(documentKey, it)
      }
    }
  }

  fun getFile(document: Document): VirtualFile? = document.getUserData(fileKey)

  companion object {
    private val documentKey = Key<Document>("FileDocument")
    private val fileKey = Key<VirtualFile>("DocumentFile")
    fun getInstance(): FileDocumentManager = application.service()
  }
}

interface FileEditor {
  val file: VirtualFile
}

interface TextEditor : FileEditor {
  val editor: Editor
}

@Service(Service.Level.PROJECT)
class FileEditorManager(private val project: Project) {
  private val selected = ConcurrentHashMap<VirtualFile, FileEditor>()

  /** Opens a text editor for the file; a file with no document gets none. */
  fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: return emptyArray()
    val editor = object : TextEditor {
      override val file = file
      override val editor = EditorImpl(document, project)
    }
    selected[file] = editor
    return arrayOf(editor)
  }

  fun getSelectedEditor(file: VirtualFile): FileEditor? = selected[file]

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
