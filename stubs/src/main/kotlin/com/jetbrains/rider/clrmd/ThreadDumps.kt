// Stand-in of the .NET frontend: thread dumps of .NET processes. Not rebuilt: no dump is ever taken.
package com.jetbrains.rider.clrmd

import java.io.File
import java.nio.file.Path

class CollectThreadDumpRequest private constructor(val reason: String) {
  companion object {
    fun automaticDiagnosticsSuppressThrottling(reason: String) = CollectThreadDumpRequest(reason)
  }
}

class ThreadDumpInfo(val file: File)

@Suppress("UNUSED_PARAMETER")
fun requestThreadDumpForClrProcesses(request: CollectThreadDumpRequest, pid: Long, dumpDir: Path): ThreadDumpInfo? = null
