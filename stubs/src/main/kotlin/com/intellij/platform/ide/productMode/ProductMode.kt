// Stand-in of the IDE platform: the product mode; this host is a frontend, never the backend.
package com.intellij.platform.ide.productMode

object IdeProductMode {
  fun isBackend(): Boolean = false
}
