// Stand-in of the protocol's generated models: settings test maintenance, the shell model's latency
// check, and the typing request.
package com.jetbrains.rider.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.getOrCreateExtension
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.TextControlId

data class RdTestSettingsEntry(val key: String, val value: String)

class RiderTestModel : RdExtBase() {
  val setSettings = RdCall<List<RdTestSettingsEntry>, Unit>()
  val resetAllSettings = RdCall<Unit, Unit>()
  /** The argument says whether personal solution settings are enabled. */
  val resetSettingsLayer = RdCall<Boolean, Unit>()
}

val IProtocol.riderTestModel: RiderTestModel
  get() = getOrCreateExtension { RiderTestModel() }

class RdShellModel : RdExtBase() {
  /** Answered by the backend once it has worked off what was queued before. */
  val syncImpulseToCheckLatency = RdCall<Unit, Unit>()
}

val IProtocol.rdShellModel: RdShellModel
  get() = getOrCreateExtension { RdShellModel() }

data class RiderTypeKeyRequestWithPatch(val key: Char, val textControlId: TextControlId, val patch: RdPatch?) : RdRequest
