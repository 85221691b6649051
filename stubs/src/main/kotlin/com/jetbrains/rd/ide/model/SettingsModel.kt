// Stand-in of the protocol's generated settings model: a backend's settings, by key.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.getOrCreateExtension
import com.jetbrains.rd.util.reactive.ViewableMap

class SettingsModel : RdExtBase() {
  val settings = ViewableMap<String, String>()
}

val IProtocol.settingsModel: SettingsModel
  get() = getOrCreateExtension { SettingsModel() }
