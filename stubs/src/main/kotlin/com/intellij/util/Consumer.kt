// Stand-in of the IDE platform: consumers.
package com.intellij.util

fun interface Consumer<T> {
  fun consume(t: T)
}
