package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.application
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.rider.ReSharperBackendLauncher
import com.jetbrains.rider.protocol.DelayedServerWire
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.ReSharperProcessBase
import kotlinx.coroutines.Dispatchers

class RiderLightweightBackendProtocolManager(application: Application, componentLifetime: Lifetime) : ProtocolManager(application, componentLifetime, true) {

    /**
     * The companion passes an instance of this factory to the launcher so that the launcher builds
     * this manager type instead of the plain one.
     */
    open class RiderLightweightBackendProtocolManagerFactory : ReSharperBackendLauncher.ProtocolManagerFactory() {
        override fun createProtocolManager(application: Application, componentLifetime: Lifetime): ProtocolManager {
            return RiderLightweightBackendProtocolManager(application, componentLifetime)
        }
    }

    override val protocolName: String
        get() = super.protocolName + " LightweightBackend"

    /**
     * The cast requires that the base create built the host through
     * createProtocolHostWithBackend's enabled branch. The registry flag must therefore be on when
     * this runs.
     */
    override fun create(lifetime: Lifetime): RiderLightweightBackendProtocolHost {
        val protocolHostBase = super.create(lifetime) as RiderLightweightBackendProtocolHost
        // When the host has no process or no process lifetime, no cleanup hook is registered. The
        // removal takes the same locker as createOrGetLightweightBackend, so a host whose process
        // has died cannot be handed out as free at the same moment.
        protocolHostBase.resharperProcess?.backendProcessLifetime?.onTermination {
            synchronized(locker) {
                protocolHostsInternal.remove(protocolHostBase)
            }
            // The host lifetime is terminated later, on the EDT under the application lifetime,
            // rather than inside the termination callback.
            application.lifetime.launch(Dispatchers.EDT) {
                protocolHostBase.lifetimeDefinition.terminate()
            }
        }
        return protocolHostBase
    }

    /**
     * The flag is read at each call, so the dispatcher type follows the registry value at the
     * moment the base class asks for one.
     */
    override fun createRdDispatcher(application: Application, lifetime: Lifetime): RdDispatcher {
        return if (isLightweightBackendEnabled) {
            RiderLightweightBackendRdDispatcher(application, lifetime)
        }
        else {
            super.createRdDispatcher(application, lifetime)
        }
    }

    override fun createProtocolHostWithBackend(
        id: String,
        lifetimeDefinition: LifetimeDefinition,
        pair: Pair<Protocol, DelayedServerWire>,
        process: ReSharperProcessBase?
    ): ProtocolHostWithBackend {
        // Unpacks the pair into the protocol and the wire for the lightweight host. The base class
        // receives the pair unchanged.
        return if (isLightweightBackendEnabled) {
            RiderLightweightBackendProtocolHost(
                id,
                lifetimeDefinition,
                pair.first,
                pair.second,
                application,
                process
            )
        }
        else {
            super.createProtocolHostWithBackend(id, lifetimeDefinition, pair, process)
        }
    }


    companion object {
        private val lightweightBackendProtocolManagerFactory = RiderLightweightBackendProtocolManagerFactory()

        private val logger: Logger = logger<RiderLightweightBackendProtocolManager>()

        /**
         * A second call finds the manager already in application user data, logs and returns
         * without launching again.
         */
        fun initializeLightweightProtocolManagerIfNeeded() {
            if (application.createdLightweightProtocolManager != null) {
                logger.info("Lightweight protocol manager is already created, skipping initialization")
                return
            }

            logger.info("Initializing lightweight protocol manager")
            val launcher = ReSharperBackendLauncher()
            launcher.launchReSharperBackend(application, PathManager.getConfigDir(),
                ReSharperBackendLauncher.ProtocolLauncherHelper(
                    lightweightProtocolManagerKey,
                    lightweightBackendProtocolManagerFactory
                )
            )
            logger.info("Finished initializing lightweight protocol manager")
        }

        private val Application.createdLightweightProtocolManager: ProtocolManager?
            get() {
                return getUserData(lightweightProtocolManagerKey)
            }
    }

    /**
     * Returns null, after logging an error, when the flag is off or the host's session is not the
     * lightweight session type. Its only caller dereferences the result with !!, so either case
     * throws there.
     */
    private fun createLightweightBackendWithSolution(lifetime: Lifetime, fullBackendProjectSession: ClientProjectSession): RiderLightweightBackendProtocolHost? {
        if (!isLightweightBackendEnabled) {
            logger.error("Lightweight backend is not enabled, cannot launch")
            return null
        }

        val project = fullBackendProjectSession.project
        // createAndAttach goes through create above, so the same cast and flag requirement apply.
        val lightweightBackendProtocolHost = createAndAttach(project, lifetime) as RiderLightweightBackendProtocolHost
        logger.info("Lightweight backend for '${project.name}' was launched")
        val session = lightweightBackendProtocolHost.session
        if (session !is RiderLightweightBackendClientAppSession) {
            logger.error("Lightweight session is not ${RiderLightweightBackendClientAppSession::class.simpleName}")
            return null
        }
        return lightweightBackendProtocolHost
    }

    /**
     * Delegates to the base release with its boolean argument set to true.
     */
    fun forceShutdownLightweightBackend(lightweightBackendHost: RiderLightweightBackendProtocolHost) {
        release(lightweightBackendHost, true)
    }

    /**
     * The lock covers both the free-host lookup and the creation, so two concurrent callers cannot
     * both take the same free host. The lifetime argument is used only when a new host is created;
     * a reused host keeps its own lifetime.
     */
    fun createOrGetLightweightBackend(lightweightBackendLifetime: Lifetime, projectSession: ClientProjectSession): RiderLightweightBackendProtocolHost {
        synchronized(locker) {
            val freeLightweightBackend = freeProtocolHost as? RiderLightweightBackendProtocolHost
            logger.info("Trying to get free lightweight backend for project '${projectSession.project.name}'..")
            return if (freeLightweightBackend != null) {
                logger.info("Found free lightweight backend without solution. Initializing it for '${projectSession.project.name}' project..")
                // If the free host already has a project, initializeSolution only logs an error,
                // and the host is still returned with its existing project.
                initializeSolution(freeLightweightBackend, projectSession.project)
                freeLightweightBackend
            }
            else {
                logger.info("No free lightweight backend found for project '${projectSession.project.name}'. Creating new one..")
                createLightweightBackendWithSolution(lightweightBackendLifetime, projectSession)!!
            }
        }
    }

    fun forceShutdownAllLightweightBackends() {
        forceShutdown()
        // After the base shutdown the tracked hosts are cleared, so
        // numberOfRunningLightweightBackends returns 0 until a new host is created.
        protocolHosts.clear()
    }

    private fun initializeSolution(protocolHost: RiderLightweightBackendProtocolHost, project: Project) {
        // A null value means no project is attached yet; only then is the host free to take this
        // project.
        val currentLightweightBackendProject = protocolHost.project.value
        if (currentLightweightBackendProject != null) {
            logger.error("Lightweight backend already has '$currentLightweightBackendProject' attached project, cannot initialize solution")
            return
        }
        protocolHost.attachProjectToProtocolHost(project)
    }

    /**
     * Returns the size of protocolHosts at call time. Entries are removed when a host's backend
     * process ends and all of them are removed by forceShutdownAllLightweightBackends.
     */
    fun numberOfRunningLightweightBackends(): Int = protocolHosts.size
}
