// Stand-in of the IDE platform: client ids.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val currentOrNull: ClientId? get() = ClientId("Host")
  }
}
