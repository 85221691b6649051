// Stand-in of the IDE platform: the loading state.
package com.intellij.diagnostic

enum class LoadingState {
  COMPONENTS_LOADED;

  @Volatile var isOccurred: Boolean = false
}
