// Stand-in of the IDE platform: a project opened by the host; its lifetime ends when it is closed.
package com.intellij.openapi.project.impl

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.project.Project

class ProjectImpl(override val name: String, override val basePath: String?, val application: ApplicationImpl) :
  ComponentManagerImpl(application.lifetimeDefinition, "project"), Project {
  override fun toString() = "Project '$name'"
}
