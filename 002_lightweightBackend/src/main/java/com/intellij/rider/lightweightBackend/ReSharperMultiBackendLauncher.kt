package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.ReSharperBackendLauncher
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.protocolHost

import java.nio.file.Path

class ReSharperMultiBackendLauncher : ReSharperBackendLauncher() {

  companion object {
    /**
     * One factory instance, held in the companion, is shared by every launcher.
     */
    private val lightweightBackendProtocolManagerFactory = RiderLightweightBackendProtocolManagerFactory()
  }

  open class RiderLightweightBackendProtocolManagerFactory : ProtocolManagerFactory() {
    override fun createProtocolManager(application: Application, componentLifetime: Lifetime): ProtocolManager =
      RiderLightweightBackendProtocolManager(application, componentLifetime)
  }

  override fun launchBackend(application: Application, configPath: Path) {
    super.launchBackend(application, configPath)

    launchReSharperBackend(application, configPath, ProtocolLauncherHelper(
      protocolManagerKey = LightweightBackendProtocolKeys.lightweightProtocolManagerKey,
      protocolManagerFactory = lightweightBackendProtocolManagerFactory))
  }

  fun launchLightweightBackend(project: Project) {
    if (!isLightweightBackendEnabled) return

    // Requires the project's regular protocol host to exist already, and requires launchBackend to
    // have registered the lightweight manager first; otherwise lightweightProtocolManager throws.
    val session = project.protocolHost.session
    val lightweightProtocolHost = application.lightweightProtocolManager.getOrCreate(project)
    lightweightProtocolHost.session.putUserData(RiderLightweightBackendProtocolManager.originalAppSessionKey, session)
    session.putUserData(RiderLightweightBackendProtocolManager.lightweightAppSessionKey, lightweightProtocolHost.session)
  }
}
