// Stand-in of the .NET frontend: the mapping of frontend action ids to the backend's; an id with no
// mapping is the same on both sides. The host maps its backspace to the backend's.
package com.jetbrains.rdclient.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.rider.protocol.BACKEND_BACKSPACE
import java.util.concurrent.ConcurrentHashMap

/** The frontend's editor action that deletes the character before the caret. */
const val EDITOR_BACKSPACE = "EditorBackSpace"

@Service(Service.Level.APP)
class RdActionsSupport {
  private val backendActionIds = ConcurrentHashMap<String, String>(mapOf(EDITOR_BACKSPACE to BACKEND_BACKSPACE))

  fun registerBackendActionId(frontendActionId: String, backendActionId: String) {
    backendActionIds[frontendActionId] = backendActionId
  }

  fun getBackendActionId(frontendActionId: String): String = backendActionIds[frontendActionId] ?: frontendActionId

  companion object {
    fun getInstance(): RdActionsSupport = application.service()
  }
}
