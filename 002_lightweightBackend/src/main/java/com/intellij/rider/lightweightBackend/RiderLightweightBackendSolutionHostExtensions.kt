package com.intellij.rider.lightweightBackend

import com.intellij.openapi.project.Project
import com.intellij.rider.lightweightBackend.RiderLightweightBackendSolutionInitializerService.Companion.lightweightSolutionKey
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rider.projectView.SolutionInitializerService

/**
 * Requesting the service throws if the project has no SolutionInitializerService.Service. The
 * result is null when the key is still unset afterwards.
 */
private val Project.protocolLightweightSolution: Solution?
  get() {
    // Fast path: once the key is set, no service lookup happens.
    getUserData(lightweightSolutionKey)?.let { return it.solution }

    // Requesting the service initializes the solution if it hasn't been initialized yet.
    getService(SolutionInitializerService.Service::class.java)
      ?: throw IllegalStateException("Service ${SolutionInitializerService.Service::class.java} not found in container $this")

    // See if the solution was initialized by the service request above.
    return getUserData(lightweightSolutionKey)?.let { return it.solution }
  }

/**
 * Gets the Lightweight [Solution] model for this [Project].
 */
val Project.lightweightSolution: Solution
  get() = protocolLightweightSolution ?: throw IllegalArgumentException("Lightweight solution can't be null")

/**
 * Gets whether the Lightweight Solution model is available.
 */
val Project.hasLightweightSolution: Boolean
  get() = protocolLightweightSolution != null
