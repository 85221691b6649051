// Stand-in of the .NET frontend: the languages the backend handles over the protocol, as the host
// registered them (C# from the start).
package com.jetbrains.rd.lang

import com.intellij.lang.Language
import com.intellij.openapi.components.Service
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class ProtocolLanguageManager {
  val protocolLanguages: MutableSet<Language> = ConcurrentHashMap.newKeySet<Language>().apply { add(CSharpLanguage) }

  fun isProtocolLanguage(language: Language): Boolean = language in protocolLanguages

  companion object {
    fun getInstance(): ProtocolLanguageManager? = application.getService(ProtocolLanguageManager::class.java)
  }
}

/** A language the backend handles over the protocol. */
object CSharpLanguage : Language("C#")
