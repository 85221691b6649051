package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rider.model.RdTestSettingsEntry
import com.jetbrains.rider.settings.RiderSettingsTestMaintenanceControllerListener

/**
 * After the settings test controller resets or sets settings, the same operation is repeated
 * through the lightweight backend helpers, in both blocking and suspending forms.
 */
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
