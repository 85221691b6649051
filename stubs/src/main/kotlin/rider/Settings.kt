// Stand-in of the .NET frontend: the settings synchronizer (a project's settings live in its full
// backend's settings model), its listeners, and the listeners of the settings test controller.
package com.jetbrains.rider.settings

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rider.model.RdTestSettingsEntry
import com.jetbrains.rider.protocol.protocol

class SettingsSynchronizer {
  /** Makes [settingsModel] hold the project's settings, and no others. */
  fun updateSettingsModel(project: Project, settingsModel: SettingsModel) {
    val settings = project.protocol.settingsModel.settings
    if (settingsModel.settings === settings) return
    settingsModel.settings.keys.filter { it !in settings }.forEach { settingsModel.settings.remove(it) }
    settings.forEach { (key, value) -> if (settingsModel.settings[key] != value) settingsModel.settings[key] = value }
  }
}

interface SettingSynchronizerListener {
  fun settingModelUpdated(project: Project, settingsModel: SettingsModel)

  companion object {
    val EP_NAME = ExtensionPointName<SettingSynchronizerListener>("com.intellij.rider.settingSynchronizerListener")
  }
}

interface RiderSettingsTestMaintenanceControllerListener {
  fun afterResetAllSettings(session: ClientAppSession, timeout: RpcTimeouts)
  suspend fun afterResetAllSettingsSuspending(session: ClientAppSession)
  fun afterSetSettings(session: ClientAppSession, entries: List<RdTestSettingsEntry>, timeout: RpcTimeouts)
  suspend fun afterSetSettingsSuspending(session: ClientAppSession, entries: List<RdTestSettingsEntry>)
  fun afterResetSettingsLayer(session: ClientAppSession, enablePersonalSolutionSettings: Boolean, defaultTimeout: RpcTimeouts)

  companion object {
    val EP_NAME = ExtensionPointName<RiderSettingsTestMaintenanceControllerListener>("com.intellij.rider.settingsTestMaintenanceControllerListener")
  }
}
