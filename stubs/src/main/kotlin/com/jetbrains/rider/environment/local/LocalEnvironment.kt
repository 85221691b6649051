// Stand-in of the .NET frontend: the local environment's folders.
package com.jetbrains.rider.environment.local

import com.intellij.openapi.application.PathManager
import java.nio.file.Path

object RiderLocalEnvironment {
  val backendThreadDumpDir: Path get() = PathManager.getConfigDir().resolve("thread-dumps")
}
