// Stand-in of the .NET frontend: root extension listeners. Each root extension model created on a protocol
// is handed to the root ext listeners whose model type it is, when isExtListeningAllowed says so.
package com.jetbrains.rd.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.reflect.ParameterizedType

interface RootExtListener<T : RdExtBase> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)

  companion object {
    val EP_NAME = ExtensionPointName<RootExtListener<*>>("com.intellij.rdclient.rootExtListener")
  }
}

open class ProtocolExtListenerManager(val lifetime: Lifetime, val appSession: ClientAppSession, val protocol: Protocol, val endpoint: String) {
  init {
    protocol.extCreated.advise(lifetime) { handOn(it) }
    protocol.extensions.forEach { handOn(it) }
  }

  open fun isExtListeningAllowed(boundExt: RdExtBase): Boolean = true

  @Suppress("UNCHECKED_CAST")
  private fun handOn(ext: RdExtBase) {
    if (!isExtListeningAllowed(ext)) return
    for (listener in RootExtListener.EP_NAME.extensionList) {
      if (modelType(listener.javaClass) == ext.javaClass)
        (listener as RootExtListener<RdExtBase>).extensionCreated(lifetime, appSession, ext)
    }
  }

  private fun modelType(listenerClass: Class<*>): Class<*>? =
    listenerClass.genericInterfaces.filterIsInstance<ParameterizedType>()
      .firstOrNull { it.rawType == RootExtListener::class.java }?.actualTypeArguments?.firstOrNull() as? Class<*>
      ?: listenerClass.superclass?.let { modelType(it) }
}
