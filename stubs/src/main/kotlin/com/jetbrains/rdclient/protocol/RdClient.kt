// Stand-in of the .NET frontend's protocol client: the protocol dispatcher. Queued protocol work runs on
// the EDT, or on a thread that pumps the queue until its condition says stop.
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.awt.EventQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

open class PermittedModalitiesImpl

open class RdDispatcher(val application: Application, val lifetime: Lifetime) : IScheduler {
  private val pending = LinkedBlockingQueue<() -> Unit>()

  open val permittedModalitiesInstance: PermittedModalitiesImpl get() = defaultModalities

  override fun queue(action: () -> Unit) {
    pending.add(action)
    EventQueue.invokeLater { pending.poll()?.invoke() }
  }

  /** Runs queued protocol work on the calling thread while [condition] holds. */
  fun pumpProtocolQueue(condition: () -> Boolean) {
    while (condition()) {
      pending.poll(5, TimeUnit.MILLISECONDS)?.invoke()
    }
  }

  private companion object {
    val defaultModalities = PermittedModalitiesImpl()
  }
}
