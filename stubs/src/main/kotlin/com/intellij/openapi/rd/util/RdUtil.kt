// Stand-in of the IDE platform's bridges to rd lifetimes.
package com.intellij.openapi.rd.util

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Ends when the component manager (application, project or session) ends. */
val ComponentManager.lifetime: Lifetime get() = (this as ComponentManagerImpl).lifetimeDefinition

/** Puts the value for as long as [lifetime] lives. */
fun <T> UserDataHolder.putUserData(lifetime: Lifetime, key: Key<T>, value: T) {
  if (!lifetime.isAlive) return
  putUserData(key, value)
  lifetime.onTermination { putUserData(key, null) }
}

fun Lifetime.launchBackground(block: suspend CoroutineScope.() -> Unit): Job =
  coroutineScope.launch(Dispatchers.Default, block = block)
