// Stand-in of the host's reactive protocol library (rd): pretty printing. Written from the callers here.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
