// Stand-in of the host's reactive protocol library (rd): small utilities. Written from the callers here.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.PrintWriter
import java.io.StringWriter

/** Puts the entry for as long as [lifetime] lives; it is removed when the lifetime ends, unless replaced. */
fun <K, V> MutableMap<K, V>.put(lifetime: Lifetime, key: K, value: V) {
  if (!lifetime.isAlive) return
  put(key, value)
  lifetime.onTermination {
    synchronized(this) { if (get(key) === value) remove(key) }
  }
}

fun Throwable.getThrowableText(): String = StringWriter().also { printStackTrace(PrintWriter(it)) }.toString()
