// Stand-in of the host's reactive protocol library (rd): coroutine helpers. Written from the callers here.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as launchInScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume

fun Lifetime.launch(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  block: suspend CoroutineScope.() -> Unit,
): Job = coroutineScope.launchInScope(context, start, block)

/** Suspends until the source next reports true. */
suspend fun ISource<Boolean>.nextTrueValue(): Boolean = suspendCancellableCoroutine { continuation: CancellableContinuation<Boolean> ->
  val lifetime = com.jetbrains.rd.util.lifetime.LifetimeDefinition()
  continuation.invokeOnCancellation { lifetime.terminate() }
  advise(lifetime) {
    if (it && lifetime.isAlive) {
      lifetime.terminate()
      continuation.resume(true)
    }
  }
}

/** Dispatches coroutines onto the scheduler's queue. */
val IScheduler.asCoroutineDispatcher: CoroutineDispatcher
  get() = object : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) = queue { block.run() }
  }
