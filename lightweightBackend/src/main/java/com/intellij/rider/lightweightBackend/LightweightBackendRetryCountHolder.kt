/*
 * Keeps three retry counters (process, solution container, rd models) in an immutable holder
 * stored in the project's user data. Each increase builds a new holder and writes it back under
 * the same key. setRetryCountHolder must run before the increase, check or get calls; otherwise
 * each lookup logs an error and acts as a no-op. The exceeded checks compare each counter with its
 * matching limit.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.rd.util.putUserData
import com.intellij.openapi.util.Key
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect

/**
 * Private constructor, so instances come only from setRetryCountHolder or the increase methods,
 * and every instance passes the init checks.
 */
internal class LightweightBackendRetryCountHolder private constructor(
  val processRetryCounter: Int,
  val solutionContainerRetryCounter: Int,
  val rdModelsRetryCounter: Int
) {

  /**
   * Each counter must be -1 or non-negative; any other value makes require throw
   * IllegalArgumentException during construction.
   */
  init {
    require(processRetryCounter == -1 || processRetryCounter >= 0) {
      "Process retry counter should be >= 0 or -1, if it's disabled, but was $processRetryCounter"
    }
    require(solutionContainerRetryCounter == -1 || solutionContainerRetryCounter >= 0) {
      "Solution container retry counter should be >= 0 or -1, if it's disabled, but was $solutionContainerRetryCounter"
    }
    require(rdModelsRetryCounter == -1 || rdModelsRetryCounter >= 0) {
      "Rd models retry counter should be >= 0 or -1, if it's disabled, but was $rdModelsRetryCounter"
    }
  }

  /**
   * Returns a copy with only the process counter raised by one, leaving this instance unchanged.
   */
  fun increaseProcessRetryCount(): LightweightBackendRetryCountHolder {
    return LightweightBackendRetryCountHolder(processRetryCounter + 1, solutionContainerRetryCounter, rdModelsRetryCounter)
  }

  fun increaseSolutionContainerRetryCount(): LightweightBackendRetryCountHolder {
    return LightweightBackendRetryCountHolder(processRetryCounter, solutionContainerRetryCounter + 1, rdModelsRetryCounter)
  }

  fun increaseRdModelsRetryCount(): LightweightBackendRetryCountHolder {
    return LightweightBackendRetryCountHolder(processRetryCounter, solutionContainerRetryCounter, rdModelsRetryCounter + 1)
  }

  companion object {
    /**
     * All counters default to 0. Calling this again replaces any holder already stored for the
     * project.
     */
    fun setRetryCountHolder(
      lightweightBackendEnabledLifetime: Lifetime,
      project: Project,
      processRetryCounter: Int = 0,
      solutionContainerRetryCounter: Int = 0,
      rdModelsRetryCounter: Int = 0
    ) {
      // The entry is scoped to the intersection of the project lifetime and the enabled lifetime,
      // which ends as soon as either one ends.
      project.putUserData(
        lifetime = project.lifetime.intersect(lightweightBackendEnabledLifetime),
        key = lightweightBackendRetryCountHolderKey,
        value = LightweightBackendRetryCountHolder(processRetryCounter, solutionContainerRetryCounter, rdModelsRetryCounter)
      )
    }

    /**
     * Does nothing beyond the logged error when no holder has been set for the project.
     */
    fun increaseProcessRetryCount(project: Project) {
      updateRetryCountHolder(project) { retryCountHolder ->
        retryCountHolder.increaseProcessRetryCount()
      }
    }

    fun increaseSolutionContainerRetryCount(project: Project) {
      updateRetryCountHolder(project) { retryCountHolder ->
        retryCountHolder.increaseSolutionContainerRetryCount()
      }
    }

    fun increaseRdModelsRetryCount(project: Project) {
      updateRetryCountHolder(project) { retryCountHolder ->
        retryCountHolder.increaseRdModelsRetryCount()
      }
    }

    /**
     * Returns false when no holder is stored, so a missing holder never counts as exceeded.
     */
    fun isProcessRetryCountExceeded(project: Project): Boolean {
      val processRetryCounter = getRetryCountHolder(project)?.processRetryCounter ?: return false
      // A limit of -1 means the counter is never exceeded. Otherwise it is exceeded only when
      // strictly greater than the limit: with a limit of 3, a counter of 3 passes and 4 is
      // exceeded.
      return lightweightBackendProcessRestartRetryLimit != -1 && processRetryCounter > lightweightBackendProcessRestartRetryLimit
    }

    fun isSolutionContainerRetryCountExceeded(project: Project): Boolean {
      val solutionContainerRetryCounter = getRetryCountHolder(project)?.solutionContainerRetryCounter ?: return false
      return lightweightBackendContainerRestartRetryLimit != -1 && solutionContainerRetryCounter > lightweightBackendContainerRestartRetryLimit
    }

    fun isRdModelsRetryCountExceeded(project: Project): Boolean {
      val rdModelsRetryCounter = getRetryCountHolder(project)?.rdModelsRetryCounter ?: return false
      return lightweightBackendRdModelsRetryLimit != -1 && rdModelsRetryCounter > lightweightBackendRdModelsRetryLimit
    }

    /**
     * Logs at error level and returns null if setRetryCountHolder has not stored a holder, or the
     * stored one has been removed.
     */
    fun getRetryCountHolder(project: Project): LightweightBackendRetryCountHolder? {
      return project.getUserData(lightweightBackendRetryCountHolderKey) ?: run {
        logger.error("Retry count holder wasn't found for project: ${project.name}")
        return null
      }
    }

    /**
     * Reads the current holder, applies the transform, and writes the result back. The read and
     * the write are separate steps.
     */
    private fun updateRetryCountHolder(
      project: Project,
      updateRetryCountHolder: (LightweightBackendRetryCountHolder) -> LightweightBackendRetryCountHolder
    ) {
      val currentRetryCountHolder = getRetryCountHolder(project) ?: return
      // This write uses the plain key, with no lifetime argument.
      project.putUserData(
        lightweightBackendRetryCountHolderKey,
        updateRetryCountHolder(currentRetryCountHolder)
      )
    }

    /**
     * One key shared by every read and write of the holder in project user data.
     */
    private val lightweightBackendRetryCountHolderKey =
      Key<LightweightBackendRetryCountHolder>("LightweightBackendRetryCountHolderKey")
  }

}
