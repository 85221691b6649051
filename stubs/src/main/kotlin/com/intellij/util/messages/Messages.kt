// Stand-in of the IDE platform: message bus topics. Listeners come from plugin.xml (<applicationListeners>,
// <projectListeners>, created with their component manager) and from subscriptions.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val listenerClass: Class<L>)

class MessageBus(private val owner: ComponentManagerImpl, private val area: String) {
  private val subscribers = CopyOnWriteArrayList<Pair<Class<*>, Any>>()
  private val declared by lazy {
    PluginDescriptors.listeners(area).map { (topic, className) -> Class.forName(topic) to owner.instantiate(Class.forName(className)) }
  }

  fun <L : Any> listeners(listenerClass: Class<L>): List<L> =
    (declared + subscribers).filter { it.first == listenerClass }.map { listenerClass.cast(it.second) }

  fun <L : Any> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance null
      // Stops at the first listener that throws and rethrows its exception, unlike the IDE
      // platform's message bus, which still delivers the message to the remaining listeners.
      listeners(topic.listenerClass).forEach {
        try {
          method.invoke(it, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    })

  fun connect(parentDisposable: Disposable): MessageBusConnection = MessageBusConnection(parentDisposable)

  inner class MessageBusConnection(private val parentDisposable: Disposable) {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val entry = topic.listenerClass to handler
      subscribers.add(entry)
      Disposer.register(parentDisposable) { subscribers.remove(entry) }
    }
  }
}
