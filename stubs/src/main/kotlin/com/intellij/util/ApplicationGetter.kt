// Stand-in of the IDE platform: the application accessor in function form.
@file:JvmName("ApplicationGetter")
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

fun getApplication(): Application = ApplicationManager.getApplication()
