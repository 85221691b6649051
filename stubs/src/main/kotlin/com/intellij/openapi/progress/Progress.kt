// Stand-in of the IDE platform: cancelled progress.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
