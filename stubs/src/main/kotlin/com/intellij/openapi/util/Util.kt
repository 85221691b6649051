// Stand-in of the IDE platform the parts plug into: keys, user data and disposables. Written from the callers here.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

class Key<T>(val name: String) {
  override fun toString() = name
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

fun <T> UserDataHolder.removeUserData(key: Key<T>): T? = getUserData(key).also { putUserData(key, null) }

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  fun register(parent: Disposable, child: Disposable) {
    val parentDisposed = synchronized(this) {
      (parent in disposed).also { if (!it) children.getOrPut(parent) { ArrayList() }.add(child) }
    }
    if (parentDisposed) dispose(child)
  }

  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable).orEmpty()
    }
    toDispose.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}

interface Iconable {
  fun getIcon(flags: Int): javax.swing.Icon?
}
