// Stand-in of the .NET frontend: the settings synchronizer (a project's settings live in its full
// backend's settings model), its listeners, and the settings test controller with its listeners.
package com.jetbrains.rider.settings

import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rdclient.client.FrontendAppSessionImpl
import com.jetbrains.rider.model.RdTestSettingsEntry
import com.jetbrains.rider.model.riderTestModel
import com.jetbrains.rider.protocol.protocol

class SettingsSynchronizer {
  /** Makes [settingsModel] hold the project's settings, and no others. */
  fun updateSettingsModel(project: Project, settingsModel: SettingsModel) {
    val settings = project.protocol.settingsModel.settings
    if (settingsModel.settings === settings) return
    settingsModel.settings.keys.filter { it !in settings }.forEach { settingsModel.settings.remove(it) }
    settings.forEach { (key, value) -> if (settingsModel.settings[key] != value) settingsModel.settings[key] = value }
  }

  /** Sets [entries] in the project's settings model, then tells the registered listeners, on the EDT. */
  fun setSettings(project: Project, entries: Map<String, String>) = invokeAndWaitIfNeeded {
    val settingsModel = project.protocol.settingsModel
    settingsModel.settings.putAll(entries)
    SettingSynchronizerListener.EP_NAME.extensionList.forEach { it.settingModelUpdated(project, settingsModel) }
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

/** Sets and resets the settings of the session's backend through its test model, then tells the registered listeners. */
class RiderSettingsTestMaintenanceController(private val session: ClientAppSession) {
  private val testModel get() = (session as FrontendAppSessionImpl).protocol.riderTestModel
  private val listeners get() = RiderSettingsTestMaintenanceControllerListener.EP_NAME.extensionList

  fun setSettings(entries: List<RdTestSettingsEntry>, timeout: RpcTimeouts = RpcTimeouts.default) {
    testModel.setSettings.sync(entries, timeout)
    listeners.forEach { it.afterSetSettings(session, entries, timeout) }
  }

  suspend fun setSettingsSuspending(entries: List<RdTestSettingsEntry>) {
    testModel.setSettings.startSuspending(entries)
    listeners.forEach { it.afterSetSettingsSuspending(session, entries) }
  }

  fun resetAllSettings(timeout: RpcTimeouts = RpcTimeouts.default) {
    testModel.resetAllSettings.sync(Unit, timeout)
    listeners.forEach { it.afterResetAllSettings(session, timeout) }
  }

  suspend fun resetAllSettingsSuspending() {
    testModel.resetAllSettings.startSuspending(Unit)
    listeners.forEach { it.afterResetAllSettingsSuspending(session) }
  }

  fun resetSettingsLayer(enablePersonalSolutionSettings: Boolean, timeout: RpcTimeouts = RpcTimeouts.default) {
    testModel.resetSettingsLayer.sync(enablePersonalSolutionSettings, timeout)
    listeners.forEach { it.afterResetSettingsLayer(session, enablePersonalSolutionSettings, timeout) }
  }
}
