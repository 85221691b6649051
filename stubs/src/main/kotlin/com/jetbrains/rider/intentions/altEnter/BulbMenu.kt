// Stand-in of the .NET frontend's intention popup: the caret offset it saves in the editor when it opens.
package com.jetbrains.rider.intentions.altEnter

import com.intellij.openapi.util.Key

class IntelliJBulbMenuModel {
  companion object {
    val BEFORE_INTENTION_CARET_OFFSET = Key<Int>("BeforeIntentionCaretOffset")
  }
}
