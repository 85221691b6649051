// Stand-in of the IDE platform: client sessions. An application service asked of a session comes from the
// application; any other class is a service of the session itself.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

interface ClientAppSession : ComponentManager {
  val clientId: ClientId
}

interface ClientProjectSession : ComponentManager {
  val project: Project
  val appSession: ClientAppSession
}

open class ClientAppSessionImpl(override val clientId: ClientId, val application: ApplicationImpl, lifetime: Lifetime) :
  ComponentManagerImpl(lifetime, "session"), ClientAppSession {
  override fun delegateFor(serviceClass: Class<*>): ComponentManager? =
    application.takeIf { serviceLevelOf(serviceClass) == Service.Level.APP }

  override fun toString() = "${javaClass.simpleName}($clientId)"
}

open class ClientProjectSessionImpl(override val project: Project, override val appSession: ClientAppSession, lifetime: Lifetime) :
  ComponentManagerImpl(lifetime, "projectSession"), ClientProjectSession {
  override fun delegateFor(serviceClass: Class<*>): ComponentManager? = when (serviceLevelOf(serviceClass)) {
    Service.Level.PROJECT -> project
    Service.Level.APP -> appSession
    null -> null
  }
}
