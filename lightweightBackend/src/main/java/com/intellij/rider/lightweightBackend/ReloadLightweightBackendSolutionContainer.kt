/*
 * Reinitializes the lightweight backend's solution model for a project, but only if the protocol
 * host captured when the reload was scheduled is still the one the host returns for the project's
 * app session; otherwise it logs an error and stops.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.client.getFrontendProjectSession

internal class ReloadLightweightBackendSolutionContainer(
  private val lightweightBackendProtocolHost: RiderLightweightBackendProtocolHost,
  private val host: RiderLightweightBackendHost,
  private val project: Project
) {
  suspend fun run() {
    if (lightweightBackendProtocolHost != host.getLightweightBackendProtocolHost(getFrontendProjectSession(project).appSession)) {
      logger.error(
        "Different lightweight backend protocol host was found for project, " +
        "compared to the one which was present during scheduling solution container reload.."
      )
      return
    }

    host.initializeSolutionModel(
      fullBackendProjectSession = getFrontendProjectSession(project),
      lightweightBackend = lightweightBackendProtocolHost,
    )
  }
}
