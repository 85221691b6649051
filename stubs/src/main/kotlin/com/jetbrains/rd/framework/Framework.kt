// Stand-in of the host's reactive protocol library (rd): in-process protocols. The models of both sides
// live in the same objects, with no socket: a frontend and a stand-in backend advise and call them.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.ConcurrentHashMap

interface IProtocol {
  val name: String
  val scheduler: IScheduler
  val lifetime: Lifetime
  /** Reports each root extension model created on this protocol. */
  val extCreated: Signal<RdExtBase>
  val extensions: Collection<RdExtBase>
  fun <T : RdExtBase> getOrCreateExtension(clazz: Class<T>, create: () -> T): T
}

open class Protocol(override val name: String, override val scheduler: IScheduler, override val lifetime: Lifetime) : IProtocol {
  private val exts = ConcurrentHashMap<Class<*>, RdExtBase>()
  override val extCreated = Signal<RdExtBase>()
  override val extensions: Collection<RdExtBase> get() = exts.values

  override fun <T : RdExtBase> getOrCreateExtension(clazz: Class<T>, create: () -> T): T {
    var created: T? = null
    val ext = synchronized(exts) { exts.getOrPut(clazz) { create().also { created = it } } }
    created?.let { extCreated.fire(it) }
    return clazz.cast(ext)
  }
}

inline fun <reified T : RdExtBase> IProtocol.getOrCreateExtension(noinline create: () -> T): T =
  getOrCreateExtension(T::class.java, create)
