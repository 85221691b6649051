// Stand-in of the IDE platform: disposables.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
