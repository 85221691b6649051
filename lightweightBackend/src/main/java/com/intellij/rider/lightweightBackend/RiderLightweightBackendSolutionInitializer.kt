/*
 * Builds a placeholder solution in the lightweight backend's solution model for a project opened
 * by the full backend. It clears any leftover solutions, describes a virtual solution and attaches
 * an extension that carries the full backend's solution directory and file. It then puts the
 * solution into the model under a new id, for a lifetime tied to both sides. On any failure it
 * releases the lightweight backend, marks the project with an empty solution key and rethrows.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RiderLightweightBackendSolutionExtension
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.put
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.defineIntersection
import com.jetbrains.rider.ijent.extensions.toRd
import com.jetbrains.rider.projectView.SolutionDescriptionFactory
import com.jetbrains.rider.projectView.SolutionInitializerService.SolutionKey
import com.jetbrains.rider.projectView.solutionDirectory
import com.jetbrains.rider.projectView.solutionFile
import java.util.concurrent.atomic.AtomicInteger

@Service(Service.Level.APP)
class RiderLightweightBackendSolutionInitializer {
  companion object {
    /**
     * Shared by all calls in the application, so the first registered solution gets id 1 and each
     * later one gets the next integer.
     */
    private val idFactory = AtomicInteger(0)
    val lightweightSolutionKey: Key<SolutionKey> = Key("LightweightSolutionKey")
  }

  /**
   * @param fullBackendProjectSession client project session associated with fullbackend.
   * @param lightweightBackend protocol host for lightbackend
   * @param lightweightSolutionModel solution model created for light backend
   */
  fun initializeSolutionModel(
    fullBackendProjectSession: ClientProjectSession,
    lightweightBackend: RiderLightweightBackendProtocolHost,
    lightweightSolutionModel: SolutionModel
  ): Pair<Solution, LifetimeDefinition> {
    try {
      logger.info("Initializing lightweight solution model...")
      // The model should start empty; one leftover is logged as info, more than one as an error,
      // and all are cleared before the new solution is added.
      val solutionsCountInSolutionModel = lightweightSolutionModel.solutions.size

      if (solutionsCountInSolutionModel > 0) {
        @Suppress("LoggingSimilarMessage")
        if (solutionsCountInSolutionModel == 1) {
          logger.info("Lightweight backend has solution in its solution model. Removing it..")
        } else {
          logger.error("Lightweight backend has '$solutionsCountInSolutionModel' solutions in its solution model, but expected to have none. Removing them from solutions model..")
        }

        lightweightSolutionModel.solutions.clear()
      }

      val lightweightFakeSolutionDescription = SolutionDescriptionFactory.virtual("", emptyList())
      val lightweightBackendStrategy = RdOpenSolution(lightweightFakeSolutionDescription, true)
      val project = fullBackendProjectSession.project
      val solutionDirectory = project.solutionDirectory
      val solutionFile = project.solutionFile
      val extension = RiderLightweightBackendSolutionExtension().apply {
        fullBackendSolutionDirectory.set(solutionDirectory.toRd())
        fullBackendSolutionFileLocation.set(solutionFile.toRd())
      }
      val solution = Solution(
        project.getOrCreateRdProjectId(),
        lightweightBackendStrategy,
        listOf(extension)
      )

      // Ends when either the lightweight backend or the full backend's project session ends, so
      // the solution entry never outlives either one.
      val lightweightSolutionLifetime = lightweightBackend.lifetime.defineIntersection(fullBackendProjectSession.lifetime)

      // Keyed by a fresh id and bound to that lifetime, so the entry leaves the model when the
      // lifetime terminates.
      lightweightSolutionModel.solutions.put(lightweightSolutionLifetime, idFactory.incrementAndGet(), solution)

      logger.info("Finished initializing lightweight solution model..")
      return solution to lightweightSolutionLifetime
    }
    catch (ex: Exception) {
      logger.error(ex)
      // Releases the lightweight backend only if a project is attached, then stores
      // SolutionKey(null) on the project before rethrowing the original exception.
      if (lightweightBackend.isProjectAttached()) {
        getLightweightProtocolManager(application).release(lightweightBackend)
      }
      fullBackendProjectSession.project.putUserData(lightweightSolutionKey, SolutionKey(null))
      throw ex
    }
  }
}
