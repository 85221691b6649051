/*
 * Reacts when the custom dictionary paths change in settings. It gathers the new path set, the
 * solution's spell-checker model and the manager, then hands them to
 * `SpellCheckerHost.updateCustomDictionaries` in a background coroutine tied to the project
 * lifetime.
 */
package com.intellij.rider.rdclient.dotnet.spellchecker

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchBackground
import com.intellij.openapi.rd.util.lifetime
import com.intellij.spellchecker.SpellCheckerManager
import com.intellij.spellchecker.settings.CustomDictionarySettingsListener
import com.jetbrains.rider.model.spellCheckerModel
import com.jetbrains.rider.projectView.solution

class RiderCustomSpellcheckerDictionaryListener(val project: Project) : CustomDictionarySettingsListener {
    override fun customDictionaryPathsChanged(newPaths: MutableList<String>) {
        // `toSet` drops duplicate paths before they reach the host.
        val customDictionaries = newPaths.toSet()
        val spellCheckerModel = project.solution.spellCheckerModel
        val spellCheckerManager = SpellCheckerManager.getInstance(project)
        // Must run off the EDT because `updateCustomDictionaries` asserts a background thread.
        project.lifetime.launchBackground {
            SpellCheckerHost.getInstance(project).updateCustomDictionaries(spellCheckerManager, spellCheckerModel, customDictionaries)
        }
    }
}
