// Stand-in of the IDE platform: component managers (application, project, client sessions) with light
// services created on first request, user data, a lifetime and a message bus.
package com.intellij.openapi.components

import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.plus

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = [Level.APP]) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager : UserDataHolder {
  fun <T : Any> getService(serviceClass: Class<T>): T?
  val messageBus: MessageBus
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: error("Service ${T::class.java.name} is not found in $this")

/** The container behind each component manager; [descriptorArea] names the services and listeners it takes from plugin.xml. */
abstract class ComponentManagerImpl(parentLifetime: Lifetime, private val descriptorArea: String) : UserDataHolderBase(), ComponentManager {
  val lifetimeDefinition: LifetimeDefinition = parentLifetime.createNested()
  private val services = HashMap<Class<*>, Any>()
  override val messageBus: MessageBus by lazy { MessageBus(this, descriptorArea) }

  /** Services that belong to another container (an application service asked of a session) go there. */
  protected open fun delegateFor(serviceClass: Class<*>): ComponentManager? = null

  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    delegateFor(serviceClass)?.let { return it.getService(serviceClass) }
    val implementation = PluginDescriptors.serviceImplementation(serviceClass.name, descriptorArea)
      ?.let { Class.forName(it, true, serviceClass.classLoader) } ?: serviceClass
    if (implementation.isInterface || java.lang.reflect.Modifier.isAbstract(implementation.modifiers)) return null
    return serviceClass.cast(synchronized(services) { services.getOrPut(serviceClass) { instantiate(implementation) } })
  }

  /** Creates [clazz] through its constructor, handing in this container, its scope or the application by type. */
  fun instantiate(clazz: Class<*>): Any {
    for (constructor in clazz.declaredConstructors.sortedByDescending { it.parameterCount }) {
      val args = constructor.parameterTypes.map { argumentFor(it) ?: return@map null }
      if (args.any { it == null }) continue
      constructor.isAccessible = true
      return constructor.newInstance(*args.toTypedArray())
    }
    error("No constructor of ${clazz.name} can be called by the host")
  }

  private fun argumentFor(type: Class<*>): Any? = when {
    type == CoroutineScope::class.java -> lifetimeDefinition.coroutineScope.let { it + SupervisorJob(it.coroutineContext.job) }
    type.isInstance(this) -> this
    else -> null
  }

  protected fun serviceLevelOf(serviceClass: Class<*>): Service.Level? =
    serviceClass.getAnnotation(Service::class.java)?.value?.firstOrNull()
}
