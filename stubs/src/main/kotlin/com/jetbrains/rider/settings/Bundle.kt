// Stand-in of the .NET frontend's message bundle: the key is the text.
package com.jetbrains.rider.settings

object RdClientDotnetBundle {
  fun message(key: String, vararg params: Any): String = key
}
