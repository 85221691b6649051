// Stand-in of the .NET frontend: the backend launcher runs a protocol manager made by the given factory
// and keeps it in the application's user data under the given key.
package com.jetbrains.rider

import com.intellij.openapi.application.Application
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.protocol.ProtocolManager
import java.nio.file.Path

class ReSharperBackendLauncher {
  open class ProtocolManagerFactory {
    open fun createProtocolManager(application: Application, componentLifetime: Lifetime): ProtocolManager =
      ProtocolManager(application, componentLifetime)
  }

  class ProtocolLauncherHelper(val key: Key<ProtocolManager>, val factory: ProtocolManagerFactory)

  fun launchReSharperBackend(application: Application, configDir: Path, helper: ProtocolLauncherHelper) {
    application.putUserData(helper.key, helper.factory.createProtocolManager(application, application.lifetime))
  }
}
