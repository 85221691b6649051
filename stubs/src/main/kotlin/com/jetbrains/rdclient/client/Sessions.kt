// Stand-in of the .NET frontend: the app session of a protocol host and the project's frontend session.
package com.jetbrains.rdclient.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rider.protocol.FrontendSessions

open class FrontendAppSessionImpl(clientId: ClientId, application: ApplicationImpl, val protocol: IProtocol) :
  ClientAppSessionImpl(clientId, application, protocol.lifetime)

fun getFrontendProjectSession(project: Project): ClientProjectSession =
  project.getUserData(FrontendSessions.projectSessionKey) ?: error("$project has no frontend session")
