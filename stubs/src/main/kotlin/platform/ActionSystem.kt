// Stand-in of the IDE platform: the data an action sees.
package com.intellij.openapi.actionSystem

fun interface DataContext {
  fun getData(dataId: String): Any?
}
