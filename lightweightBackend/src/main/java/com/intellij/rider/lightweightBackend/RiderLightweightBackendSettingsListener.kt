/*
 * Forwards every settings model update to the lightweight backend host service, passing only the
 * project.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.SettingsModel
import com.jetbrains.rider.settings.SettingSynchronizerListener

class RiderLightweightBackendSettingsListener : SettingSynchronizerListener {
  override fun settingModelUpdated(project: Project, settingsModel: SettingsModel) {
      getApplication().service<RiderLightweightBackendHost>().updateLightweightBackendSettingsModel(project)
  }
}
