/*
 * Forwards test-settings maintenance events from a full backend session to the lightweight
 * backend's RPC test model. The listener class hands each callback to a top-level helper. Each
 * helper looks up the test model the same way and quietly returns if the lightweight backend isn't
 * ready, so callers see no error then. Blocking helpers use sync calls with RpcTimeouts, while
 * suspending helpers wrap startSuspending in a coroutine timeout.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.util.application
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rider.model.RdTestSettingsEntry
import com.jetbrains.rider.model.RiderTestModel
import com.jetbrains.rider.model.riderTestModel
import com.jetbrains.rider.settings.RiderSettingsTestMaintenanceControllerListener
import kotlinx.coroutines.time.withTimeout
import java.time.Duration

/**
 * Blocking calls get a 5000 ms warn threshold and a 60000 ms hard limit; the suspending path
 * reuses only the 60000 ms limit, as a Duration.
 */
private const val defaultWarnTimeoutMillis = 5000L
private const val defaultTimeoutMillis = 60000L
private val defaultSuspendRPCTimeout = Duration.ofMillis(defaultTimeoutMillis)
private val defaultRPCTimeout = RpcTimeouts(defaultWarnTimeoutMillis, defaultTimeoutMillis)

internal fun setSettings(
  fullBackendAppSession: ClientAppSession,
  entries: List<RdTestSettingsEntry>,
  timeout: RpcTimeouts = defaultRPCTimeout
) {
  // Null means the lightweight backend isn't ready for this session, so the settings change is
  // skipped rather than failed.
  val lightweightBackendTestModel = getLightweightBackendTestModel(fullBackendAppSession) ?: return
  lightweightBackendTestModel.setSettings.sync(entries, timeout)
}

internal suspend fun setSettingsSuspending(
  fullBackendAppSession: ClientAppSession,
  entries: List<RdTestSettingsEntry>
) {
  val lightweightBackendTestModel = getLightweightBackendTestModel(fullBackendAppSession) ?: return
  // If the call hasn't finished within 60 s, withTimeout cancels it and throws a
  // TimeoutCancellationException to the caller.
  withTimeout(defaultSuspendRPCTimeout){
    lightweightBackendTestModel.setSettings.startSuspending(entries)
  }
}

internal fun resetAllSettings(
  fullBackendAppSession: ClientAppSession,
  timeout: RpcTimeouts = defaultRPCTimeout
) {
  val lightweightBackendTestModel = getLightweightBackendTestModel(fullBackendAppSession) ?: return
  lightweightBackendTestModel.resetAllSettings.sync(Unit, timeout)
}

internal suspend fun resetAllSettingsSuspending(fullBackendAppSession: ClientAppSession) {
  val lightweightBackendTestModel = getLightweightBackendTestModel(fullBackendAppSession) ?: return
  withTimeout(defaultSuspendRPCTimeout){
    lightweightBackendTestModel.resetAllSettings.startSuspending(Unit)
  }
}

/**
 * Unlike the other blocking helpers, this one takes no timeout and always uses the 5 s/60 s
 * default.
 */
internal fun resetSettingsLayer(
  fullBackendAppSession: ClientAppSession,
  enablePersonalSolutionSettings: Boolean
) {
  val lightweightBackendTestModel = getLightweightBackendTestModel(fullBackendAppSession) ?: return
  lightweightBackendTestModel.resetSettingsLayer.sync(enablePersonalSolutionSettings, defaultRPCTimeout)
}

/**
 * Returns null until the host reports the backend ready for this session; once it is ready, the
 * protocol must exist, or the !! throws.
 */
private fun getLightweightBackendTestModel(fullBackendAppSession: ClientAppSession) : RiderTestModel? {
  val lightweightBackendHost = application.service<RiderLightweightBackendHost>()
  if (!lightweightBackendHost.isLightweightBackendReady(fullBackendAppSession)) return null
  val lightweightBackendProtocol = lightweightBackendHost.getLightweightBackendProtocol(fullBackendAppSession)!!
  return lightweightBackendProtocol.riderTestModel
}

class RiderLightweightBackendSettingsTestListener : RiderSettingsTestMaintenanceControllerListener {
  override fun afterResetAllSettings(session: ClientAppSession, timeout: RpcTimeouts) {
    resetAllSettings(session, timeout)
  }

  override suspend fun afterResetAllSettingsSuspending(session: ClientAppSession) {
    resetAllSettingsSuspending(session)
  }

  override fun afterSetSettings(session: ClientAppSession, entries: List<RdTestSettingsEntry>, timeout: RpcTimeouts) {
    setSettings(session, entries, timeout)
  }


  override suspend fun afterSetSettingsSuspending(session: ClientAppSession, entries: List<RdTestSettingsEntry>) {
    setSettingsSuspending(session, entries)
  }

  override fun afterResetSettingsLayer(session: ClientAppSession, enablePersonalSolutionSettings: Boolean, defaultTimeout: RpcTimeouts) {
    resetSettingsLayer(session, enablePersonalSolutionSettings)
  }
}
