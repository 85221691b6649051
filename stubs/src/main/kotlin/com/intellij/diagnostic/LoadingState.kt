// Stand-in of the IDE platform: loading state and application-initialized listeners.
package com.intellij.diagnostic

enum class LoadingState {
  COMPONENTS_LOADED;

  @Volatile var isOccurred: Boolean = false
}
