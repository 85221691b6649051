// Stand-in of the IDE platform's bridges to rd lifetimes: disposables that end with a lifetime.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime

fun Lifetime.createNestedDisposable(debugName: String = "lifetimeToDisposable"): Disposable {
  val disposable = object : Disposable { // an object of its own: a lambda capturing nothing would be one shared instance
    override fun dispose() {}
  }
  onTermination { Disposer.dispose(disposable) }
  return disposable
}
