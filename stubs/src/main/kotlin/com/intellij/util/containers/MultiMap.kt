// Stand-in of the IDE platform: a map of keys to several values.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class MultiMap<K : Any, V> private constructor(private val map: MutableMap<K, MutableCollection<V>>) {
  fun putValue(key: K, value: V) { map.getOrPut(key) { CopyOnWriteArrayList() }.add(value) }
  operator fun get(key: K): Collection<V> = map[key] ?: emptyList()
  fun remove(key: K): Collection<V>? = map.remove(key)

  companion object {
    fun <K : Any, V> createConcurrent(): MultiMap<K, V> = MultiMap(ConcurrentHashMap())
  }
}
