// Stand-in of the .NET frontend: the text control host of a session, which holds the editors opened in
// it and the synchronizers of their documents and editors.
package com.jetbrains.rdclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.model.TextControlId
import java.util.concurrent.ConcurrentHashMap

class FrontendTextControlHost(val session: ClientAppSession) {
  val currentOpenedEditors: MutableMap<TextControlId, Editor> = ConcurrentHashMap()
  val documentSynchronizers: MutableMap<Document, DocumentSynchronizer> = ConcurrentHashMap()
  val editorSynchronizers: MutableMap<Editor, EditorSynchronizer> = ConcurrentHashMap()

  companion object {
    fun getInstance(session: ClientAppSession): FrontendTextControlHost = session.service()
  }
}
