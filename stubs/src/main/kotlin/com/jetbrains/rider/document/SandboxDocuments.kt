// Stand-in of the .NET frontend: sandbox documents (of editors that are not backed by a solution file),
// marked so by the host in the document's user data.
package com.jetbrains.rider.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key

val sandboxDocumentKey = Key<Boolean>("SandboxDocument")

fun Document.isSandbox(): Boolean = getUserData(sandboxDocumentKey) == true
