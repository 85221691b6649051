// Stand-in of the .NET frontend: the frontend's protocol manager, one full backend protocol host per
// opened project, the project's protocol and the session flows.
package com.jetbrains.rider.protocol

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientProjectSessionImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rdclient.client.FrontendAppSessionImpl
import com.jetbrains.rider.ReSharperBackendLauncher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal object FrontendSessions {
  private val frontendProtocolManagerKey = Key<ProtocolManager>("FrontendProtocolManager")
  val projectSessionKey = Key<ClientProjectSession>("FrontendProjectSession")
  private val projectSessionFlowKey = Key<MutableStateFlow<ClientProjectSession?>>("ProjectSessionFlow")

  fun start(application: ApplicationImpl) {
    ReSharperBackendLauncher().launchReSharperBackend(
      application, com.intellij.openapi.application.PathManager.getConfigDir(),
      ReSharperBackendLauncher.ProtocolLauncherHelper(frontendProtocolManagerKey, ReSharperBackendLauncher.ProtocolManagerFactory()))
  }

  fun manager(application: Application): ProtocolManager = application.getUserData(frontendProtocolManagerKey)!!

  fun open(project: Project) {
    val host = manager(project.application()).createAndAttach(project, project.lifetime)
    val session = ClientProjectSessionImpl(project, host.session, project.lifetime.intersect(host.lifetime))
    project.putUserData(projectSessionKey, session)
    val flow = projectSessionFlow(host.session)
    flow.value = session
    session.lifetimeDefinition.onTermination { if (flow.value == session) flow.value = null }
  }

  /** Closes the project's frontend session. */
  fun close(project: Project) = (project.getUserData(projectSessionKey) as? ClientProjectSessionImpl)?.lifetimeDefinition?.terminate()

  fun projectSessionFlow(session: ClientAppSession): MutableStateFlow<ClientProjectSession?> = synchronized(session) {
    session.getUserData(projectSessionFlowKey) ?: MutableStateFlow<ClientProjectSession?>(null).also { session.putUserData(projectSessionFlowKey, it) }
  }

  private fun Project.application() = (this as com.intellij.openapi.project.impl.ProjectImpl).application
}

/** The frontend's protocol manager: one full backend protocol host per opened project. */
fun getProtocolManager(application: Application): ProtocolManager = FrontendSessions.manager(application)

/** The project session of this app session, or null while none is open on it. */
fun ClientAppSession.getProjectSessionFlow(): StateFlow<ClientProjectSession?> = FrontendSessions.projectSessionFlow(this)

/** The protocol of the project's full backend. */
val Project.protocol: IProtocol
  get() = (getUserData(FrontendSessions.projectSessionKey)!!.appSession as FrontendAppSessionImpl).protocol
