// Stand-in of the .NET frontend: a document's and an editor's synchronizers and ids in a session.
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost

/** The text control id the host gave an editor when it opened it. */
val textControlIdKey = Key<TextControlId>("TextControlId")

fun Editor.getTextControlId(): TextControlId? = getUserData(textControlIdKey)

fun Document.getDocumentSynchronizer(session: ClientAppSession): DocumentSynchronizer? =
  FrontendTextControlHost.getInstance(session).documentSynchronizers[this]

fun Document.getDocumentId(session: ClientAppSession): RdDocumentId? = getDocumentSynchronizer(session)?.documentId

fun Editor.getEditorSynchronizer(session: ClientAppSession): EditorSynchronizer? =
  FrontendTextControlHost.getInstance(session).editorSynchronizers[this]
