// Stand-in of the .NET frontend: a project's solution, on its full backend's protocol (its directory is the
// project's base path, its file is named after the project) and solution descriptions.
package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdSolutionDescription
import com.jetbrains.rd.ide.model.RdVirtualSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solution
import com.jetbrains.rider.protocol.protocol
import java.nio.file.Path

val Project.solution: Solution get() = protocol.solution

val Project.solutionDirectory: Path get() = Path.of(basePath ?: error("$this has no base path"))

val Project.solutionFile: Path get() = solutionDirectory.resolve("$name.sln")

object SolutionDescriptionFactory {
  fun virtual(name: String, projectFilePaths: List<String>): RdSolutionDescription = RdVirtualSolution(name, projectFilePaths)
}

class SolutionInitializerService {
  /** The id of the solution opened for a project; null when none is. */
  data class SolutionKey(val solutionId: Int?)
}
