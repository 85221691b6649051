// Stand-in of the IDE platform: intention priorities.
package com.intellij.codeInsight.intention

interface PriorityAction {
  enum class Priority { TOP }

  fun getPriority(): Priority
}
