// Stand-in of the host's reactive protocol library (rd): calls between the two sides of an in-process
// protocol. The handler set by one side runs on a protocol worker thread when the other side calls.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class RpcTimeouts(val warnAwaitTime: Long, val errorAwaitTime: Long) {
  companion object {
    val default = RpcTimeouts(200L, 3000L)
  }
}

class RdCall<TReq, TRes> {
  @Volatile private var handler: ((TReq) -> TRes)? = null

  /** Sets the side that answers this call. */
  fun set(handler: (TReq) -> TRes) {
    this.handler = handler
  }

  /** Runs the handler on a protocol worker thread; fails when no side answers. */
  fun start(request: TReq): CompletableFuture<TRes> {
    val answer = handler ?: return CompletableFuture.failedFuture(IllegalStateException("No handler for the call"))
    return CompletableFuture.supplyAsync({ answer(request) }, worker)
  }

  fun sync(request: TReq, timeouts: RpcTimeouts = RpcTimeouts.default): TRes =
    try {
      start(request).get(timeouts.errorAwaitTime, TimeUnit.MILLISECONDS)
    } catch (e: java.util.concurrent.ExecutionException) {
      throw e.cause ?: e
    }

  suspend fun startSuspending(request: TReq): TRes = suspendCancellableCoroutine { continuation ->
    val future = start(request)
    continuation.invokeOnCancellation { future.cancel(false) }
    future.whenComplete { result, error ->
      val cause = (error as? java.util.concurrent.CompletionException)?.cause ?: error
      continuation.resumeWith(if (cause == null) Result.success(result) else Result.failure(cause))
    }
  }

  suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
    if (!lifetime.isAlive) throw kotlinx.coroutines.CancellationException("Lifetime is terminated")
    return startSuspending(request)
  }

  companion object {
    private val worker = Executors.newCachedThreadPool { Thread(it, "protocol worker").apply { isDaemon = true } }
  }
}
