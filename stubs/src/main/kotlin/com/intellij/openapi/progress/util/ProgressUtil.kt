// Stand-in of the IDE platform: the overlay progress shown over a component during a long synchronous
// call. Not rebuilt: it shows nothing and is never cancelled.
package com.intellij.openapi.progress.util

import com.intellij.openapi.Disposable
import java.awt.Component

class PotemkinOverlayProgress(val component: Component?) : Disposable {
  var delayInMillis: Int = 0
  val isCanceled: Boolean get() = false

  fun interact() {}

  override fun dispose() {}
}
