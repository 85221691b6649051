/*
 * Looks up the lightweight backend's protocol manager and protocol hosts in user data stored on
 * the application and on projects. A null or default project falls back to the first host in the
 * manager's hosts flow, and logs an error if any initialized, undisposed project is open. Missing
 * values raise IllegalStateException, which uses the message stored under the error key when one
 * is present and a generic one otherwise.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.application
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolManager

import java.lang.invoke.MethodHandles

val Application.lightweightProtocolManager: ProtocolManager
  get() = getUserData(LightweightBackendProtocolKeys.lightweightProtocolManagerKey) ?: lightweightProtocolError("application")

/**
 * Throws when no host is found; for a null project, checkNotNull fails with "Project is NULL"
 * before the lightweight error message is looked up.
 */
val Project?.lightweightProtocolHost: IProtocolHost
  get() = lightweightProtocolHostIfExists ?: checkNotNull(this) { "Project is NULL" }.lightweightProtocolError("project")

val Project?.lightweightProtocolHostIfExists: IProtocolHost?
  get() {
    if (this == null || isDefault) {
      if (ProjectManager.getInstance().openProjects.any { !it.isDisposed && it.isInitialized }) {
        Logger.getInstance(MethodHandles.lookup().lookupClass()).error("There are opened projects, use their protocols instead")
      }

      // no real project: fall back to the first available protocol host
      return application.lightweightProtocolManager.protocolHostsFlow.first()
    }

    return getUserData(LightweightBackendProtocolKeys.lightweightProtocolHostKey)
  }

private fun UserDataHolder.lightweightProtocolError(requestedObject: String): Nothing =
  throw IllegalStateException(getUserData(LightweightBackendProtocolKeys.lightweightProtocolManagerErrorKey) ?: "No protocolHost for the $requestedObject")
