// Stand-in of the .NET frontend: the languages the backend handles over the protocol, as the host
// registered them.
package com.jetbrains.rd.lang

import com.intellij.lang.Language
import com.intellij.openapi.components.Service
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class ProtocolLanguageManager {
  val protocolLanguages: MutableSet<Language> = ConcurrentHashMap.newKeySet()

  fun isProtocolLanguage(language: Language): Boolean = language in protocolLanguages

  companion object {
    fun getInstance(): ProtocolLanguageManager? = application.getService(ProtocolLanguageManager::class.java)
  }
}
