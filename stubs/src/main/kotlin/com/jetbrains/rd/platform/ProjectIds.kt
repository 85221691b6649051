// Stand-in of the .NET frontend: the protocol id of a project, given once and kept in its user data.
package com.jetbrains.rd.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdProjectId

private val rdProjectIdKey = Key<RdProjectId>("RdProjectId")
private val rdProjectIds = java.util.concurrent.atomic.AtomicInteger()

fun Project.getOrCreateRdProjectId(): RdProjectId = synchronized(this) {
  getUserData(rdProjectIdKey) ?: RdProjectId("$name#${rdProjectIds.incrementAndGet()}").also { putUserData(rdProjectIdKey, it) }
}

fun Project.getRdProjectId(): RdProjectId = getUserData(rdProjectIdKey) ?: error("$this has no protocol id yet")
