/*
 * Registers a placeholder solution in a lightweight backend's solution model so that the backend
 * follows a full-backend project. Leftover solutions are cleared first. A virtual, empty solution
 * description is then combined with an extension that carries the real project's directory and
 * solution file. The entry is put under a lifetime that ends when either the backend or the
 * project session ends. On success, the solution and that lifetime are returned. On failure, the
 * backend is released, a null SolutionKey is stored on the project, and the exception is rethrown.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RiderLightweightBackendSolutionExtension
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.SolutionModel
import com.jetbrains.rd.platform.getOrCreateRdProjectId
import com.jetbrains.rd.util.put
import com.jetbrains.rd.util.lifetime.Lifetime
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
     * Shared by every call in the application, so solution ids increase from 1 and are never
     * reused.
     */
    private val idFactory = AtomicInteger(0)
    val lightweightSolutionKey = Key<SolutionKey>("LightweightSolutionKey")
  }

  fun initializeSolutionModel(
    fullBackendProjectSession: ClientProjectSession,
    lightweightBackend: RiderLightweightBackendProtocolHost,
    lightweightSolutionModel: SolutionModel
  ): Pair<Solution, Lifetime> {
    try {
      logger.info("Initializing lightweight solution model...")
      val count = lightweightSolutionModel.solutions.size
      // Stale entries are removed so that the model holds only the one solution added below.
      if (count > 0) {
        logger.info("Lightweight backend has '$count' solutions in its solution model, but expected to have none. Removing them from model..")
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
      val solution = Solution(getOrCreateRdProjectId(project), lightweightBackendStrategy, listOf(extension))
      // The intersection terminates as soon as either lifetime ends, so the entry put below is
      // tied to whichever ends first.
      val lightweightSolutionLifetime = defineIntersection(lightweightBackend.lifetime, fullBackendProjectSession.lifetime)
      lightweightSolutionModel.solutions.put(lightweightSolutionLifetime, idFactory.incrementAndGet(), solution)

      // Releases the backend when the project session ends, even if the backend lifetime is still
      // alive.
      fullBackendProjectSession.lifetime.onTermination {
        RiderLightweightBackendLauncher.getInstance().releaseSolution(lightweightBackend)
      }

      logger.info("Finished initializing lightweight solution model..")
      return Pair(solution, lightweightSolutionLifetime)
    }
    catch (ex: Exception) {
      logger.error(ex)
      // Releases only when a project is attached, so a failure before attachment does not release
      // the backend.
      if (lightweightBackend.isProjectAttached) {
        RiderLightweightBackendLauncher.getInstance().releaseSolution(lightweightBackend)
      }

      // A SolutionKey with null is stored before rethrowing, so the project carries a key for the
      // failed initialization.
      fullBackendProjectSession.project.putUserData(lightweightSolutionKey, SolutionKey(null))
      throw ex
    }
  }
}
