/*
 * Forwards editor synchronizer events to the lightweight backend host. Creation makes the host
 * create an editor, and each change is sent with the synchronizer's session.
 */
package com.intellij.rider.lightweightBackend

import com.jetbrains.rd.ide.editor.EditorSynchronizer
import com.jetbrains.rd.ide.editor.EditorSynchronizerListener
import com.jetbrains.rd.ide.model.RdEditorChange

class RiderLightweightBackendEditorSynchronizerListener : EditorSynchronizerListener {

  override fun editorSynchronizerCreated(synchronizer: EditorSynchronizer) {
    RiderLightweightBackendHost.getInstance().createEditor(synchronizer)
  }

  override fun editorSynchronizerChanged(editorChange: RdEditorChange, synchronizer: EditorSynchronizer) {
    RiderLightweightBackendHost.getInstance().sendEditorChange(synchronizer.session, editorChange)
  }
}
