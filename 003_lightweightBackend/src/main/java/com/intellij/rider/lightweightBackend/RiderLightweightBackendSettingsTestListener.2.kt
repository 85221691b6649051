/*
 * Sends test-settings commands from a full-backend application session to its lightweight backend
 * over RPC. Each operation first looks up the lightweight backend's test model and returns
 * silently when that backend is not ready yet. Blocking variants call `sync` with RpcTimeouts.
 * Suspending variants call `startSuspending` inside a one-second coroutine timeout.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rider.model.RdTestSettingsEntry
import com.jetbrains.rider.model.RiderTestModel
import com.jetbrains.rider.model.riderTestModel
import kotlinx.coroutines.time.withTimeout
import java.time.Duration

private const val defaultTimeoutMillis = 1000L
private val defaultSuspendRPCTimeout = Duration.ofMillis(defaultTimeoutMillis)
/**
 * Built from half of the default (500 ms) and the full default (1000 ms).
 */
private val defaultRPCTimeout = RpcTimeouts(defaultTimeoutMillis / 2, defaultTimeoutMillis)


internal fun setSettings(
  fullBackendAppSession: ClientAppSession,
  entries: List<RdTestSettingsEntry>,
  timeout: RpcTimeouts = defaultRPCTimeout
) {
  // When there is no model, the safe-call chain skips the sync, so nothing is sent and no error is
  // raised.
  getLightweightBackendTestModel(fullBackendAppSession)?.setSettings?.sync(entries, timeout)
}

internal suspend fun setSettingsSuspending(
  fullBackendAppSession: ClientAppSession,
  entries: List<RdTestSettingsEntry>,
) {
  val lightweightBackendTestModel = getLightweightBackendTestModel(fullBackendAppSession) ?: return
  // If the call has not finished after 1000 ms, kotlinx `withTimeout` cancels it and throws a
  // TimeoutCancellationException to the caller.
  withTimeout(defaultSuspendRPCTimeout) {
    lightweightBackendTestModel.setSettings.startSuspending(entries)
  }
}

internal fun resetAllSettings(
  fullBackendAppSession: ClientAppSession,
  timeout: RpcTimeouts = defaultRPCTimeout
) {
  getLightweightBackendTestModel(fullBackendAppSession)?.resetAllSettings?.sync(Unit, timeout)
}

internal suspend fun resetAllSettingsSuspending(
  fullBackendAppSession: ClientAppSession,
) {
  val lightweightBackendTestModel = getLightweightBackendTestModel(fullBackendAppSession) ?: return
  withTimeout(defaultSuspendRPCTimeout) {
    lightweightBackendTestModel.resetAllSettings.startSuspending(Unit)
  }
}

internal fun resetSettingsLayer(
  fullBackendAppSession: ClientAppSession,
  enablePersonalSolutionSettings: Boolean
) {
  // Unlike the other blocking calls, this one takes no timeout parameter and always uses the
  // default.
  getLightweightBackendTestModel(fullBackendAppSession)?.resetSettingsLayer?.sync(enablePersonalSolutionSettings, defaultRPCTimeout)
}

private fun getLightweightBackendTestModel(fullBackendAppSession: ClientAppSession): RiderTestModel? {
  val lightweightBackendHost = application.service<RiderLightweightBackendHost>()
  if(!lightweightBackendHost.isLightweightBackendReady(fullBackendAppSession))
    return null

  // The `!!` relies on a ready backend always having a protocol. If that does not hold, it throws
  // a NullPointerException instead of returning null.
  val lightweightBackendProtocol = lightweightBackendHost.getLightweightBackendProtocol(fullBackendAppSession)!!
  return lightweightBackendProtocol.riderTestModel
}
