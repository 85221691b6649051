// Stand-in of the protocol's generated solution model: the root of the models of an opened solution, each
// created once on first request.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.getOrCreateExtension
import java.util.concurrent.ConcurrentHashMap

class Solution : RdExtBase() {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getOrCreateExtension(clazz: Class<T>, create: () -> T): T = clazz.cast(extensions.computeIfAbsent(clazz) { create() })
}

val IProtocol.solution: Solution get() = getOrCreateExtension { Solution() }
