// Stand-in of the .NET frontend: the solution of a project, on its full backend's protocol.
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solution
import com.jetbrains.rider.protocol.protocol

val Project.solution: Solution get() = protocol.solution
