// Stand-in of the host's reactive protocol library (rd): lifetimes. Written from the callers in this
// repository; nesting, intersection, termination callbacks and a coroutine scope cancelled on termination.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()
  @Volatile private var alive = true
  private var scope: CoroutineScope? = null

  val isAlive: Boolean get() = alive

  val lifetime: Lifetime get() = this

  /** Runs [action] when this lifetime ends; at once when it has already ended. */
  fun onTermination(action: () -> Unit): Lifetime {
    synchronized(actions) {
      if (alive) {
        actions.add(action); return this
      }
    }
    action()
    return this
  }

  /** A scope whose job is cancelled when this lifetime ends. */
  val coroutineScope: CoroutineScope
    get() = synchronized(actions) {
      scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default).also {
        scope = it
        if (!alive) it.cancel()
      }
    }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { child ->
    onTermination { child.terminate() }
  }

  internal fun doTerminate() {
    val toRun = synchronized(actions) {
      if (!alive) return
      alive = false
      actions.toList().asReversed().also { actions.clear() }
    }
    toRun.forEach { runCatching(it).onFailure { e -> e.printStackTrace() } }
    synchronized(actions) { scope }?.cancel()
  }

  companion object {
    val Eternal: Lifetime = LifetimeDefinition()
    val Terminated: Lifetime = LifetimeDefinition().apply { terminate() }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = doTerminate()
}

val Lifetime.isNotAlive: Boolean get() = !isAlive

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val Lifetime.isAlive: Boolean get() = this.isAlive

fun Lifetime.defineIntersection(other: Lifetime): LifetimeDefinition {
  val result = createNested()
  other.onTermination { result.terminate() }
  return result
}

fun Lifetime.intersect(other: Lifetime): Lifetime = defineIntersection(other)
