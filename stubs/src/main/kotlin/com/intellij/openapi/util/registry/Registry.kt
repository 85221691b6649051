// Stand-in of the IDE platform: registry values with listeners. Values start unset and are set by the host
// (an example or a test) through setValue.
package com.intellij.openapi.util.registry

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface RegistryValueListener {
  fun afterValueChanged(value: RegistryValue) {}
}

class RegistryValue internal constructor(val key: String) {
  @Volatile internal var text: String? = null
  private val listeners = CopyOnWriteArrayList<RegistryValueListener>()

  fun asBoolean(): Boolean = text?.toBoolean() ?: false
  fun asInteger(): Int = text?.toInt() ?: 0

  fun setValue(value: Boolean) = setValue(value.toString())
  fun setValue(value: Int) = setValue(value.toString())
  fun setValue(value: String) {
    if (text == value) return
    text = value
    listeners.forEach { it.afterValueChanged(this) }
  }

  fun addListener(listener: RegistryValueListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable) { listeners.remove(listener) }
  }
}

object Registry {
  private val values = ConcurrentHashMap<String, RegistryValue>()

  fun get(key: String): RegistryValue = values.getOrPut(key) { RegistryValue(key) }
  fun `is`(key: String, defaultValue: Boolean): Boolean = get(key).text?.toBoolean() ?: defaultValue
  fun intValue(key: String, defaultValue: Int): Int = get(key).text?.toIntOrNull() ?: defaultValue

  /** Forgets every value; a new application starts with an empty registry. */
  fun reset() = values.clear()
}
