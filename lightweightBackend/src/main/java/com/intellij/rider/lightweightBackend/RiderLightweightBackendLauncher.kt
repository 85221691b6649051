/*
 * Starts and manages lightweight backend processes through one application-wide protocol manager.
 * initializeLightweightProtocolManagerIfNeeded launches the backend with a factory that builds the
 * lightweight protocol manager. The other methods fetch that manager to create, reuse, attach,
 * release or shut down protocol hosts. A host either starts free and later gets a project through
 * initializeSolution, or is created with a project attached. Hosts created here are subscribed so
 * that their settings model is refreshed from the full backend session each time a project is set.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.ReSharperBackendLauncher
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.settings.SettingsSynchronizer
import org.jetbrains.annotations.TestOnly

/**
 * Launcher-class for lightweight backend. Use this class to create lightweight backends,
 * either free ones without a solution or ones with a solution attached.
 */
@Service(Service.Level.APP)
class RiderLightweightBackendLauncher {

  /**
   * Factory handed to the backend launcher so that the process it starts is driven by a
   * RiderLightweightBackendProtocolManager. It is open, so it can be subclassed.
   */
  open class RiderLightweightBackendProtocolManagerFactory : ReSharperBackendLauncher.ProtocolManagerFactory() {

    override fun createProtocolManager(application: Application, componentLifetime: Lifetime): ProtocolManager {
      return RiderLightweightBackendProtocolManager(application, componentLifetime)
    }
  }

  // this is where rider starts lightweight backend process
  fun initializeLightweightProtocolManagerIfNeeded() {
    // A manager already stored under lightweightProtocolManagerKey means the backend was launched,
    // so repeated calls do nothing.
    if (getCreatedLightweightProtocolManager(application) != null) {
      logger.info("Lightweight protocol manager is already created, skipping initialization")
      return
    }

    logger.info("Initializing lightweight protocol manager")

    val launcher = ReSharperBackendLauncher()
    launcher.launchReSharperBackend(
      application,
      PathManager.getConfigDir(),
      ReSharperBackendLauncher.ProtocolLauncherHelper(
        lightweightProtocolManagerKey,
        lightweightBackendProtocolManagerFactory
      )
    )

    logger.info("Finished initializing lightweight protocol manager")
  }

  @TestOnly
  fun getLightweightBackends(): List<RiderLightweightBackendProtocolHost> {
    val lightweightProtocolManager = getLightweightProtocolManager(application)
    // Each host is cast to the lightweight type, and a host of any other type would make the cast
    // throw.
    return lightweightProtocolManager.protocolHosts.toList().map { it as RiderLightweightBackendProtocolHost }
  }

  fun numberOfRunningLightweightBackends(): Int {
    return getLightweightProtocolManager(application).protocolHosts.size
  }

  fun forceShutdownAllLightweightBackends() {
    getLightweightProtocolManager(application).forceShutdown()
    // Clearing after the shutdown empties the host collection, so
    // numberOfRunningLightweightBackends reports 0 afterwards.
    getLightweightProtocolManager(application).protocolHosts.clear()
  }

  fun tryGetFreeLightweightBackend(): RiderLightweightBackendProtocolHost? {
    // The safe cast yields null both when no free host exists and when the free host is of another
    // type.
    return getLightweightProtocolManager(application).freeProtocolHost as? RiderLightweightBackendProtocolHost
  }

  /**
   * Creates a host with no solution attached and subscribes it to the given full backend session's
   * settings for the same lifetime.
   */
  fun createLightweightBackend(lifetime: Lifetime, fullBackendAppSession: ClientAppSession): RiderLightweightBackendProtocolHost {
    val lightweightBackendProtocolHost =
      getLightweightProtocolManager(application).create(lifetime)

    subscribeForSettings(lightweightBackendProtocolHost, fullBackendAppSession, lifetime)
    return lightweightBackendProtocolHost
  }

  fun createLightweightBackendWithSolution(lifetime: Lifetime, fullBackendProjectSession: ClientProjectSession) : RiderLightweightBackendProtocolHost? {
    // Returns null instead of launching when the feature flag is off.
    if (!isLightweightBackendEnabled) {
      logger.error("Lightweight backend is not enabled, cannot launch")
      return null
    }

    val lightweightBackendProtocolHost =
      getLightweightProtocolManager(application).createAndAttach(fullBackendProjectSession.project, lifetime) as RiderLightweightBackendProtocolHost

    logger.info("Lightweight backend for \'${fullBackendProjectSession.project.name}\' was launched")

    val lightweightAppSession = lightweightBackendProtocolHost.session
    // The session must be the lightweight session type; otherwise an error is logged and null is
    // returned.
    if (lightweightAppSession !is RiderLightweightBackendClientAppSession) {
      logger.error("Lightweight session is not ${RiderLightweightBackendClientAppSession::class.simpleName}")
      return null
    }

    subscribeForSettings(lightweightBackendProtocolHost, fullBackendProjectSession.appSession, lifetime)
    return lightweightBackendProtocolHost
  }

  /**
   * Prefers a free host and attaches the project to it through initializeSolution. Only when no
   * host is free is a new one created under lightweightBackendEnabledLifetime.
   */
  fun createOrGetLightweightBackend(lightweightBackendEnabledLifetime: Lifetime, projectSession: ClientProjectSession) : RiderLightweightBackendProtocolHost {
    val freeLightweightBackend = tryGetFreeLightweightBackend()
    logger.info("Trying to get free lightweight backend for project \'${projectSession.project.name}\'..")

    val lightweightBackendProtocolHost = freeLightweightBackend?.also {
      logger.info("Found free lightweight backend without solution. Initializing it for \'${projectSession.project.name}\' project..")
      initializeSolution(it, projectSession.project)
    }
    ?: run {
      logger.info("No free lightweight backend found for project \'${projectSession.project.name}\'. Creating new one..")
      createLightweightBackendWithSolution(lightweightBackendEnabledLifetime, projectSession)
    }

    return lightweightBackendProtocolHost!!
  }
  
  private fun subscribeForSettings(lightweightBackendProtocolHost: RiderLightweightBackendProtocolHost,
                                   fullBackendAppSession: ClientAppSession,
                                   lifetime: Lifetime) {
    // The callback runs for each value of the host's project property while lifetime is alive.
    // Null values, such as before a project is attached, push no settings.
    lightweightBackendProtocolHost.project.advise(lifetime) { project ->
      if (project != null)
        fullBackendAppSession.service<SettingsSynchronizer>().updateSettingsModel(project, lightweightBackendProtocolHost.protocol.settingsModel)
    }
  }

  fun initializeSolution(protocolHost: RiderLightweightBackendProtocolHost, project: Project) {
    val currentLightweightBackendProject = protocolHost.project.value
    // A host that already has a project attached is left unchanged, and only an error is logged.
    if (currentLightweightBackendProject != null) {
      logger.error("Lightweight backend already has \'$currentLightweightBackendProject\' attached project, " +
                   "cannot initialize solution")
      return
    }

    getLightweightProtocolManager(application).attachProjectToProtocolHost(protocolHost, project)
  }

  fun releaseSolution(protocolHost: RiderLightweightBackendProtocolHost) {
    getLightweightProtocolManager(application).release(protocolHost)
  }

  private fun getCreatedLightweightProtocolManager(application: Application): ProtocolManager? {
    // Returns null when nothing has been stored yet, whereas getLightweightProtocolManager has a
    // non-null return type.
    return application.getUserData(lightweightProtocolManagerKey)
  }

  companion object {
    /**
     * One factory instance is shared by every launch.
     */
    private val lightweightBackendProtocolManagerFactory = RiderLightweightBackendProtocolManagerFactory()
    fun getInstance(): RiderLightweightBackendLauncher {
      val container: ComponentManager = application
      // Throws IllegalStateException when the service is not registered, so callers never receive
      // null.
      return container.getService(RiderLightweightBackendLauncher::class.java)
             ?: throw IllegalStateException("Service ${RiderLightweightBackendLauncher::class.java} not found in container $container")
    }
  }
}
