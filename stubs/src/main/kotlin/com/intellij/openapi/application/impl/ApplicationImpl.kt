// Stand-in of the IDE platform: the application and the host's start. `start()` makes a new application,
// reads every META-INF/plugin.xml on the classpath, starts the frontend's protocol manager and runs the
// application-initialized listeners; `openProject` opens a project with its full backend, then loads the
// project services that a plugin.xml marks `preload`.
package com.intellij.openapi.application.impl

import com.intellij.diagnostic.LoadingState
import com.intellij.ide.ApplicationInitializedListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.protocol.FrontendSessions
import kotlinx.coroutines.launch
import java.awt.EventQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ApplicationImpl private constructor(override val isUnitTestMode: Boolean) : ComponentManagerImpl(Lifetime.Eternal, "application"), Application {
  private val writeLock = ReentrantLock()
  val extensionInstances = HashMap<Any, Any>()

  override fun runWriteAction(action: Runnable) = writeLock.withLock { action.run() }
  override fun invokeLater(action: Runnable) = EventQueue.invokeLater(action)
  override fun isDispatchThread(): Boolean = EventQueue.isDispatchThread()

  fun openProject(name: String, basePath: String = "/projects/$name"): Project =
    ProjectImpl(name, basePath, this).also { project ->
      FrontendSessions.open(project)
      PluginDescriptors.beans("com.intellij.projectService").filter { it.attributes["preload"] == "true" }
        .forEach { project.getService(Class.forName(it.attributes["serviceInterface"] ?: it.attributes["serviceImplementation"])) }
    }

  /** Closes the project: its frontend session ends first, then the project with all that lives with it. */
  fun closeProject(project: Project) {
    FrontendSessions.close(project)
    (project as ProjectImpl).lifetimeDefinition.terminate()
  }

  /** Ends the application: every project, session and service lifetime ends with it. */
  fun dispose() = lifetimeDefinition.terminate()

  companion object {
    /** Starts a new application; the previous one, if any, is disposed and the registry starts empty. */
    fun start(unitTestMode: Boolean = true, registry: Map<String, String> = emptyMap()): ApplicationImpl {
      (ApplicationManager.current as? ApplicationImpl)?.dispose()
      Registry.reset()
      registry.forEach { (key, value) -> Registry.get(key).setValue(value) }
      val application = ApplicationImpl(unitTestMode)
      ApplicationManager.current = application
      FrontendSessions.start(application)
      LoadingState.COMPONENTS_LOADED.isOccurred = true
      for (listener in ExtensionPointName<ApplicationInitializedListener>("com.intellij.applicationInitializedListener").extensionList) {
        application.lifetimeDefinition.coroutineScope.launch { listener.execute() }
      }
      return application
    }
  }
}
