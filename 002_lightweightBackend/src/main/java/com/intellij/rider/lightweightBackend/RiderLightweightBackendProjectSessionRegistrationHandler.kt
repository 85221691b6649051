/*
 * When the lightweight backend setting is on, pairs each newly registered client project session
 * with a second project session. The second session is built on the lightweight protocol host's
 * session for the same project and solution. The two sessions point at each other through user
 * data keys from the protocol manager's companion, so either one can be found from the other.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.rider.lightweightBackend.RiderLightweightBackendProtocolManager.Companion.lightweightProjectSessionKey
import com.intellij.rider.lightweightBackend.RiderLightweightBackendProtocolManager.Companion.originalProjectSessionKey
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.RiderProjectSessionRegistrationHandler

/**
 * Creates a lightweight project session for every registered project session.
 */
class RiderLightweightBackendProjectSessionRegistrationHandler : RiderProjectSessionRegistrationHandler() {
  override fun handleRegisteredSession(project: ProjectImpl, solution: Solution, projectSession: ClientProjectSession) {
    if (!isLightweightBackendEnabled) return
    // The cast requires the project's lightweight host to be a ProtocolHostWithBackend; any other
    // type throws ClassCastException here.
    val lightweightProtocolHost = getLightweightProtocolHost(project) as ProtocolHostWithBackend
    val lightweightProjectSession = createProjectSession(lightweightProtocolHost.session, project, solution)
    // Forward link stored on the original session; the back link is stored on the new session
    // right after.
    projectSession.putUserData(lightweightProjectSessionKey, lightweightProjectSession)

    // Associate the lightweight project session with the original project session.
    lightweightProjectSession.putUserData(originalProjectSessionKey, projectSession)
  }
}
