// Stand-in of the IDE platform: the application accessor.
@file:JvmName("ApplicationAccess")
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()
