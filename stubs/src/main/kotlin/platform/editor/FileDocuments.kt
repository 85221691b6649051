// Stand-in of the IDE platform: the documents of files. Each file gets one document, made from its text.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.DocumentImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.util.IdentityHashMap

@Service(Service.Level.APP)
class FileDocumentManager {
  private val documents = HashMap<VirtualFile, Document>()
  private val files = IdentityHashMap<Document, VirtualFile>()

  fun getDocument(file: VirtualFile): Document = synchronized(this) {
    documents.getOrPut(file) { DocumentImpl(file.text).also { files[it] = file } }
  }

  fun getFile(document: Document): VirtualFile? = synchronized(this) { files[document] }

  companion object {
    fun getInstance(): FileDocumentManager = application.service()
  }
}
