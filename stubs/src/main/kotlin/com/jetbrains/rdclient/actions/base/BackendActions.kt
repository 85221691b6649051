// Stand-in of the .NET frontend: backend actions. Running one records, in the project's backend action
// runner, which action ran with which data.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class BackendActionRunner {
  class PerformedAction(val actionId: String, val dataContext: DataContext)

  val performed = CopyOnWriteArrayList<PerformedAction>()
}

fun backendActionPerformed(actionId: String, event: AnActionEvent) {
  val project = event.getData(CommonDataKeys.PROJECT) ?: error("Backend action $actionId has no project in its data")
  project.service<BackendActionRunner>().performed.add(BackendActionRunner.PerformedAction(actionId, event.dataContext))
}
