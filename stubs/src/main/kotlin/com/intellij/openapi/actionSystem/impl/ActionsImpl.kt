// Stand-in of the IDE platform: a data context of fixed values.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

class SimpleDataContext private constructor(private val values: Map<DataKey<*>, Any?>) : DataContext {
  @Suppress("UNCHECKED_CAST")
  override fun <T> getData(key: DataKey<T>): T? = values[key] as T?

  class Builder {
    private val values = LinkedHashMap<DataKey<*>, Any?>()
    fun <T> add(key: DataKey<T>, value: T?): Builder = apply { values[key] = value }
    fun build(): DataContext = SimpleDataContext(values)
  }

  companion object {
    fun builder(): Builder = Builder()
  }
}
