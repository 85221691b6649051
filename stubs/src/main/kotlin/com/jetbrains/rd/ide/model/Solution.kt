// Stand-in of the .NET frontend: the solution opened on a full backend, the one entry of its solution model,
// made on first request.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol

val IProtocol.solution: Solution
  get() = synchronized(solutionModel) {
    solutionModel.solutions.values.firstOrNull()
    ?: Solution(RdProjectId(name), RdOpenSolution(RdVirtualSolution(name, emptyList()), false), emptyList()).also { solutionModel.solutions[0] = it }
  }
