// Stand-in of the IDE platform: listeners the host runs once the application is initialized.
package com.intellij.ide

interface ApplicationInitializedListener {
  suspend fun execute()
}
