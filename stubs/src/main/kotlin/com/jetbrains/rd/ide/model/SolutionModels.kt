// Stand-in of the protocol's generated models: the solution model of a backend, its solutions and
// their extensions.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.getOrCreateExtension
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdProjectId(val value: String)

data class RdPath(val path: String)

open class RdSolutionDescription

data class RdVirtualSolution(val name: String, val projectFilePaths: List<String>) : RdSolutionDescription()

data class RdOpenSolution(val description: RdSolutionDescription, val virtual: Boolean)

abstract class SolutionExtension

class Solution(val projectId: RdProjectId, val openSolution: RdOpenSolution, val solutionExtensions: List<SolutionExtension>) {
  private val extensions = HashMap<Class<*>, Any>()

  /** The model of [clazz] bound to this solution, shared by both sides. */
  fun <T : Any> getOrCreateExtension(clazz: Class<T>, create: () -> T): T =
    synchronized(extensions) { clazz.cast(extensions.getOrPut(clazz, create)) }
}

class SolutionModel : RdExtBase() {
  val solutions = ViewableMap<Int, Solution>()
}

val IProtocol.solutionModel: SolutionModel
  get() = getOrCreateExtension { SolutionModel() }
