// Stand-in of the .NET frontend: the timestamp model sent with an action request.
package com.jetbrains.rdclient.actions.cwm

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampSetModel

object ActionTimestampModelProvider {
  @Suppress("UNUSED_PARAMETER")
  fun createTimestampModelSet(actionId: String, dataContext: DataContext, fromKeyboard: Boolean): ActionTimestampSetModel =
    ActionTimestampSetModel(actionId, System.currentTimeMillis())
}
