package com.intellij.rider.lightweightBackend

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlin.reflect.KMutableProperty1

/**
 * Runs [block] for each item of the latest collection, concurrently: an item that leaves the
 * collection has its block cancelled, an item that stays keeps its running block, a new item gets one.
 */
internal suspend fun <T> Flow<Collection<T>>.collectEachLatest(block: suspend (T) -> Unit) = coroutineScope {
  val jobs = HashMap<T, Job>()
  collect { items ->
    (jobs.keys - items.toSet()).forEach { jobs.remove(it)?.cancel() }
    items.forEach { item -> jobs.getOrPut(item) { launch { block(item) } } }
  }
}

/** The time a request is made at, in milliseconds since the epoch. */
internal fun getCurrentTime(): Long = System.currentTimeMillis()

/** Sets [flag] to true while [block] runs, and back to false afterwards, also when it throws. */
internal inline fun <T> T.usingTrueFlag(flag: KMutableProperty1<T, Boolean>, block: () -> Unit) {
  flag.set(this, true)
  try {
    block()
  }
  finally {
    flag.set(this, false)
  }
}
