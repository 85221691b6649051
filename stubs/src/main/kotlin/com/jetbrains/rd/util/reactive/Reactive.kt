// Stand-in of the host's reactive protocol library (rd): signals, properties, viewable maps and sets.
// Written from the callers in this repository.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  override fun fire(value: T) = handlers.forEach { it(value) }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

interface IOptPropertyView<out T : Any> : ISource<T> {
  val valueOrNull: T?
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

/**
 * Advising a property calls the handler with the current value first, then with each change. Setting and advising
 * take turns, so a handler advised while another thread sets the value sees each value once, in order.
 */
open class Property<T>(initial: T) : IProperty<T> {
  private val change = Signal<T>()
  @Volatile private var current: T = initial

  override var value: T
    get() = current
    set(newValue) = synchronized(change) {
      if (current == newValue) return
      current = newValue
      change.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit): Unit = synchronized(change) {
    if (!lifetime.isAlive) return
    change.advise(lifetime, handler)
    handler(current)
  }
}

/** A property that may hold no value yet; advising calls the handler only once a value is set. */
open class OptProperty<T : Any>(initial: T? = null) : IOptPropertyView<T> {
  private val property = Property(initial)

  override val valueOrNull: T? get() = property.value

  fun set(newValue: T) = property.set(newValue)

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) = property.advise(lifetime) { it?.let(handler) }
}

/** Calls [handler] with a lifetime for every period in which the value is true. */
fun ISource<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) {
  var period: LifetimeDefinition? = null
  advise(lifetime) { value ->
    if (value) {
      if (period == null) period = lifetime.createNested().also(handler)
    } else {
      period?.terminate()
      period = null
    }
  }
}

fun <T> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.set(it) }

enum class AddRemove { Add, Remove }

interface IViewableSet<T : Any> : Set<T> {
  fun advise(lifetime: Lifetime, handler: (AddRemove, T) -> Unit)
}

interface IMutableViewableSet<T : Any> : MutableSet<T>, IViewableSet<T>

/** A set whose additions and removals are reported to its advisers; existing items are reported as added. */
open class ViewableSet<T : Any> private constructor(private val items: MutableSet<T>) : IMutableViewableSet<T>, MutableSet<T> by items {
  constructor() : this(LinkedHashSet())

  private val changes = Signal<Pair<AddRemove, T>>()

  override fun advise(lifetime: Lifetime, handler: (AddRemove, T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime) { (kind, item) -> handler(kind, item) }
    synchronized(items) { items.toList() }.forEach { handler(AddRemove.Add, it) }
  }

  override fun add(element: T): Boolean =
    synchronized(items) { items.add(element) }.also { if (it) changes.fire(AddRemove.Add to element) }

  override fun remove(element: T): Boolean =
    synchronized(items) { items.remove(element) }.also { if (it) changes.fire(AddRemove.Remove to element) }

  override fun addAll(elements: Collection<T>): Boolean = elements.map { add(it) }.any { it }
  override fun removeAll(elements: Collection<T>): Boolean = elements.map { remove(it) }.any { it }
  override fun retainAll(elements: Collection<T>): Boolean = removeAll(toList().filter { it !in elements })
  override fun clear() { removeAll(toList()) }
  override fun iterator(): MutableIterator<T> = synchronized(items) { items.toMutableList() }.iterator()
}

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit)
}

interface IMutableViewableMap<K : Any, V : Any> : MutableMap<K, V>, IViewableMap<K, V>

/**
 * A map whose entries can be viewed: the view handler gets, for each entry present or put later, a
 * lifetime that ends when the entry is removed or replaced, or when the view's lifetime ends.
 */
open class ViewableMap<K : Any, V : Any> private constructor(private val map: MutableMap<K, V>) :
  IMutableViewableMap<K, V>, MutableMap<K, V> by map {
  constructor() : this(LinkedHashMap())

  private val entryLifetimes = HashMap<K, LifetimeDefinition>()
  private val added = Signal<Triple<K, V, LifetimeDefinition>>()

  override fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    if (!lifetime.isAlive) return
    added.advise(lifetime) { (key, value, entryLifetime) -> handler(entryLifetime.intersectFor(lifetime), key, value) }
    synchronized(map) { map.map { Triple(it.key, it.value, entryLifetimes.getValue(it.key)) } }
      .forEach { (key, value, entryLifetime) -> handler(entryLifetime.intersectFor(lifetime), key, value) }
  }

  private fun LifetimeDefinition.intersectFor(other: Lifetime): Lifetime =
    createNested().also { nested -> other.onTermination { nested.terminate() } }

  override fun put(key: K, value: V): V? {
    val (old, oldLifetime, entryLifetime) = synchronized(map) {
      val entryLifetime = LifetimeDefinition()
      Triple(map.put(key, value), entryLifetimes.put(key, entryLifetime), entryLifetime)
    }
    oldLifetime?.terminate()
    added.fire(Triple(key, value, entryLifetime))
    return old
  }

  override fun putAll(from: Map<out K, V>) = from.forEach { (k, v) -> put(k, v) }

  override fun remove(key: K): V? {
    val (old, oldLifetime) = synchronized(map) { map.remove(key) to entryLifetimes.remove(key) }
    oldLifetime?.terminate()
    return old
  }

  override fun clear() = synchronized(map) { map.keys.toList() }.forEach { remove(it) }

  override fun get(key: K): V? = synchronized(map) { map[key] }
  override fun containsKey(key: K): Boolean = synchronized(map) { map.containsKey(key) }
  override fun isEmpty(): Boolean = synchronized(map) { map.isEmpty() }
  override val size: Int get() = synchronized(map) { map.size }
}

/** Runs queued protocol work. */
interface IScheduler {
  fun queue(action: () -> Unit)
}
