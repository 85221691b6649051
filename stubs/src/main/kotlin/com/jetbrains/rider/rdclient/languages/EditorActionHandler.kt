// Stand-in of the .NET frontend: the default remote editor action handler of a session. The host asks
// the session's handler first when a key is typed or an editor action runs; false means "not handled",
// and the host then handles it itself.
package com.jetbrains.rider.rdclient.languages

import com.intellij.openapi.editor.Editor

open class DefaultFrontendRemoteEditorActionHandler {
  open fun handleEditorActionSynchronously(frontendEditorActionId: String, editor: Editor): Boolean = false
  open fun handleTypedKeySynchronously(key: Char, editor: Editor): Boolean = false
  open fun isAvailable(): Boolean = false
}
