// Stand-in of the .NET frontend's protocol layer: protocol managers launch protocol hosts, each with an
// in-process protocol and a stand-in backend process, attach and release projects and shut hosts down.
package com.jetbrains.rider.protocol

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.defineIntersection
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdclient.client.FrontendAppSessionImpl
import com.jetbrains.rdclient.protocol.RdDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.atomic.AtomicLong

/** The backend's process id, kept in the user data of the session of the protocol host it serves. */
val backendPidKey = Key<Long>("BackendPid")

/** The wire of a protocol host; the protocol lives in-process, so it carries nothing. */
class DelayedServerWire

open class ProtocolManager(val application: Application, val componentLifetime: Lifetime, val lightweight: Boolean = false) {
  open val protocolName: String get() = "Frontend"
  val locker = Any()
  protected val protocolHostsInternal = ArrayList<ProtocolHostWithBackend>()
  val protocolHosts: MutableList<ProtocolHostWithBackend> get() = protocolHostsInternal
  private val sessions = MutableStateFlow<List<ClientAppSession>>(emptyList())
  val protocolSessionsFlow: StateFlow<List<ClientAppSession>> get() = sessions

  /** Launches a backend process and a protocol host for it, alive while [lifetime] and the manager live. */
  open fun create(lifetime: Lifetime): ProtocolHostWithBackend {
    val definition = componentLifetime.defineIntersection(lifetime)
    val id = "$protocolName #${ids.incrementAndGet()}"
    val protocol = Protocol(id, createRdDispatcher(application, definition), definition)
    val process = StandInBackendProcess(pids.incrementAndGet(), lightweight)
    val host = createProtocolHostWithBackend(id, definition, protocol to DelayedServerWire(), process)
    synchronized(locker) { protocolHostsInternal.add(host) }
    updateSessions()
    definition.onTermination {
      synchronized(locker) { protocolHostsInternal.remove(host) }
      updateSessions()
      process.kill()
    }
    process.serve(host)
    return host
  }

  private fun updateSessions() {
    sessions.value = synchronized(locker) { protocolHostsInternal.map { it.session } }
  }

  fun createAndAttach(project: Project, lifetime: Lifetime): ProtocolHostWithBackend =
    create(lifetime).also { it.attachProjectToProtocolHost(project) }

  /** The host serving [project]; else a free host, attached to it; else a new one. */
  fun getOrCreate(project: Project, lifetime: Lifetime): ProtocolHostWithBackend = synchronized(locker) {
    protocolHostsInternal.firstOrNull { it.project.value == project }
    ?: freeProtocolHost?.also { it.attachProjectToProtocolHost(project) }
    ?: createAndAttach(project, lifetime)
  }

  fun attachProjectToProtocolHost(host: ProtocolHostWithBackend, project: Project) = host.attachProjectToProtocolHost(project)

  /** The first host with no project attached. */
  val freeProtocolHost: ProtocolHostWithBackend?
    get() = synchronized(locker) { protocolHostsInternal.firstOrNull { it.project.value == null } }

  /** Detaches the host's project and shuts the host down; [force] skips nothing here, the process is killed either way. */
  fun release(host: ProtocolHostWithBackend, force: Boolean = false) {
    host.project.set(null)
    host.lifetimeDefinition.terminate()
  }

  fun forceShutdown() = synchronized(locker) { protocolHostsInternal.toList() }.forEach { release(it, true) }

  open fun createRdDispatcher(application: Application, lifetime: Lifetime): RdDispatcher = RdDispatcher(application, lifetime)

  open fun createProtocolHostWithBackend(
    id: String,
    lifetimeDefinition: LifetimeDefinition,
    pair: Pair<Protocol, DelayedServerWire>,
    process: ReSharperProcessBase?,
  ): ProtocolHostWithBackend = ProtocolHostWithBackend(id, lifetimeDefinition, pair.first, pair.second, application, process)

  companion object {
    private val ids = AtomicLong()
    private val pids = AtomicLong(40000)
  }
}

open class ProtocolHostWithBackend(
  val id: String,
  val lifetimeDefinition: LifetimeDefinition,
  protocol: Protocol,
  val wire: DelayedServerWire,
  val application: Application,
  val resharperProcess: ReSharperProcessBase?,
) {
  val lifetime: Lifetime get() = lifetimeDefinition
  val protocol: IProtocol = protocol
  protected val fakeProtocolClientId = ClientId("FakeProtocolClient")
  val project = Property<Project?>(null)

  @Suppress("LeakingThis")
  val session: ClientAppSessionImpl = createAppSession(application, protocol)

  @Suppress("LeakingThis")
  val extListenerManager: ProtocolExtListenerManager = createProtocolExtListenerManager(protocol)

  open fun createAppSession(application: Application, protocol: Protocol): ClientAppSessionImpl =
    FrontendAppSessionImpl(ClientId("Backend $id"), application as ApplicationImpl, protocol)

  open fun createProtocolExtListenerManager(protocol: Protocol): ProtocolExtListenerManager =
    ProtocolExtListenerManager(lifetime, session, protocol, "IDE Frontend")

  fun attachProjectToProtocolHost(project: Project) {
    this.project.set(project)
    project.lifetime.onTermination { if (this.project.value == project) this.project.set(null) }
  }

  fun isProjectAttached(): Boolean = project.value != null

  /** Restarts the backend: the running process is killed, and whoever watches its lifetime starts another. */
  fun reloadProcess() {
    resharperProcess?.kill()
  }
}

/** A backend process: its lifetime ends when it is killed. */
open class ReSharperProcessBase(val pid: Long) {
  val backendProcessLifetime = LifetimeDefinition()

  fun kill() = backendProcessLifetime.terminate()
}

fun protocolError(message: String): Nothing = throw IllegalStateException(message)
