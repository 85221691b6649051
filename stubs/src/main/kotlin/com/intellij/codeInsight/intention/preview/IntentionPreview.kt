// Stand-in of the IDE platform: intention previews; EMPTY means no preview.
package com.intellij.codeInsight.intention.preview

open class IntentionPreviewInfo {
  companion object {
    val EMPTY = IntentionPreviewInfo()
  }
}
