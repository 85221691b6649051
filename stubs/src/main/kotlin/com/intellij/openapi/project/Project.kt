// Stand-in of the IDE platform: projects.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

interface Project : ComponentManager {
  val name: String
  val basePath: String?
}

interface DumbAware
