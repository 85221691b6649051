// Stand-in of the .NET frontend: the mapping of frontend action ids to the backend's; an id with no
// mapping is the same on both sides.
package com.jetbrains.rdclient.services

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class RdActionsSupport {
  private val backendActionIds = ConcurrentHashMap<String, String>()

  fun registerBackendActionId(frontendActionId: String, backendActionId: String) {
    backendActionIds[frontendActionId] = backendActionId
  }

  fun getBackendActionId(frontendActionId: String): String = backendActionIds[frontendActionId] ?: frontendActionId

  companion object {
    fun getInstance(): RdActionsSupport = application.service()
  }
}
