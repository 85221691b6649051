/*
 * Extends solution initialization so that, with the lightweight backend setting on, a second
 * solution is opened on a lightweight backend alongside the regular one. initSolution first runs
 * the regular path, then launches the lightweight backend and opens a virtual empty solution
 * through the lightweight protocol manager, storing the results under its own user data keys.
 * finishInitialization later terminates the lightweight initialization lifetime. The host-specific
 * overrides route lightweight protocol hosts to the lightweight solution, project session and
 * manager. The nested Service drives this on project load and marks both keys empty when no open
 * strategy exists.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Key
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdSolutionOpenStrategy
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.platform.getRdEarlyProjectDir
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.ReSharperBackendLauncher
import com.jetbrains.rider.projectView.SolutionDescriptionFactory
import com.jetbrains.rider.projectView.SolutionInitializerService
import com.jetbrains.rider.projectView.SolutionOpenStrategyProvider
import com.jetbrains.rider.protocol.IProtocolHostWithBackend

/**
 * Initializes a lightweight backend solution next to the regular solution when the lightweight backend is enabled;
 * otherwise it only calls its super counterparts.
 */
class RiderLightweightBackendSolutionInitializerService : SolutionInitializerService() {
  companion object {
    /**
     * Set on the project alongside SolutionInitializerService.solutionKey; the Service logs an
     * error when the regular key exists without this one.
     */
    val lightweightSolutionKey = Key<SolutionInitializerService.SolutionKey>("LightweightSolutionKey")
    private val lightweightSolutionInitializationLifetimeKey = Key<LifetimeDefinition>("LightweightSolutionInitializationLifetimeKey")
    private val logger =
      Logger.getInstance(RiderLightweightBackendSolutionInitializerService::class.java)
  }

  /**
   * The base step always runs first; the lightweight lifetime, if the project stored one, is ended
   * only while the setting is on.
   */
  override fun finishInitialization(project: Project) {
    super.finishInitialization(project)

    if (!isLightweightBackendEnabled) return

    val solutionInitializationLifetime = project.getUserData(lightweightSolutionInitializationLifetimeKey)
    if (solutionInitializationLifetime != null) {
      solutionInitializationLifetime.terminate()
    }
  }

  override fun initSolution(project: Project, strategy: RdSolutionOpenStrategy) {
    super.initSolution(project, strategy)

    if (!isLightweightBackendEnabled) return

    // Virtual description with an empty name and no projects, opened with the flag set to true.
    val lightweightFakeSolutionDescription = SolutionDescriptionFactory.virtual("", listOf())
    val lightweightBackendStrategy = RdOpenSolution(lightweightFakeSolutionDescription, true)

    val backendLauncher = getApplication().service<ReSharperBackendLauncher>()
    (backendLauncher as ReSharperMultiBackendLauncher).launchLightweightBackend(project)
    // Reuses the base initSolution overload with the lightweight manager and keys, so the results
    // land under lightweightSolutionKey rather than the regular key.
    initSolution(project, lightweightBackendStrategy, getLightweightProtocolManager(getApplication()), lightweightSolutionInitializationLifetimeKey, lightweightSolutionKey,
                 LightweightBackendProtocolKeys.lightweightProtocolHostKey)
  }

  override fun getSolutionAndProjectSession(protocolHost: IProtocolHostWithBackend, session: ClientProjectSession, project: Project): Pair<Solution, ClientProjectSession> {
    // Any host that is not a lightweight one goes to the base implementation.
    if (protocolHost !is RiderProtocolHostWithLightweightBackend) {
      return super.getSolutionAndProjectSession(protocolHost, session, project)
    }

    val lightweightProjectSession = session.lightweightProjectSession
    // assert fires only with JVM assertions enabled; otherwise a missing session fails at the !!
    // below with a NullPointerException.
    assert(lightweightProjectSession != null) { "LightweightProjectSession is null" }
    return Pair(project.lightweightSolution, lightweightProjectSession!!)
  }

  override fun releaseProtocolHost(protocolHost: IProtocolHostWithBackend) {
    if (protocolHost !is RiderProtocolHostWithLightweightBackend) {
      super.releaseProtocolHost(protocolHost)
      return
    }

    // Lightweight hosts are released to the lightweight protocol manager, not the regular one.
    getLightweightProtocolManager(getApplication()).release(protocolHost)
  }

  /**
   * Initializes the lightweight solution together with the regular one.
   */
  class Service(project: Project) : SolutionInitializerService.Service(project) {
    override fun initSolutionIfNeeded(project: Project) {
      if (project.isDefault) return // default project (for settings purpose) shouldn't open solution at all
      if (!isLightweightBackendEnabled) {
        super.initSolutionIfNeeded(project)
        return
      }

      // A present regular key means initialization already ran for this project, and the
      // lightweight key is expected to be set with it.
      val solutionKey = project.getUserData(SolutionInitializerService.solutionKey)
      if (solutionKey != null) {
        val hasLightweightSolution = project.getUserData(lightweightSolutionKey) != null
        if (!hasLightweightSolution) {
          logger.error("!hasLightweightSolution")
        }
        return
      }

      val openStrategy = SolutionOpenStrategyProvider.getInstance().getOpenStrategy(project)
      if (openStrategy == null) {
        // Both keys get SolutionKey(null), so later calls return early at the check above instead
        // of asking for a strategy again.
        project.putUserData(SolutionInitializerService.solutionKey, SolutionInitializerService.SolutionKey(null))
        project.putUserData(lightweightSolutionKey, SolutionInitializerService.SolutionKey(null))
        return
      }

      project.getUserData(ProjectImpl.PROJECT_PATH)?.let { projectPath ->
        project.putUserData(getRdEarlyProjectDir(), projectPath.toString())
      }

      // Calls the application-level SolutionInitializerService; when that service is this class,
      // its initSolution override also starts the lightweight solution.
      getApplication().service<SolutionInitializerService>().initSolution(project, openStrategy)
    }
  }
}
