/*
 * Project service that connects backend dictionaries and custom dictionary files to the IDE spell
 * checker. On creation it views the model's `dictionaries` map and wraps each entry as a
 * `BackendDictionary` that lasts as long as that entry's lifetime. `updateCustomDictionaries`
 * reconciles the requested custom set against the names remembered from the previous call, then
 * fires `engineUpdated` on the EDT. `currentCustomDictionaries` is the state shared between calls.
 */
package com.intellij.rider.rdclient.dotnet.spellchecker

import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.spellchecker.SpellCheckerManager
import com.intellij.spellchecker.dictionary.CustomDictionaryProvider
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rider.model.SpellCheckerModel
import com.jetbrains.rider.model.spellCheckerModel
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.PROJECT)
class SpellCheckerHost(project: Project) : LifetimedService() {
    companion object {
        fun getInstance(project: Project) = project.service<SpellCheckerHost>()
    }

    init {
        // Each dictionary of the backend joins the project's spell checker while the backend holds it.
        val model = project.solution.spellCheckerModel
        model.dictionaries.view(project.lifetime) { lifetime, name, rdDictionary ->
            val manager = SpellCheckerManager.getInstance(project)
            // If no spell checker exists when an entry appears, that entry is skipped for its
            // whole lifetime.
            val engine = manager.spellChecker ?: return@view
            engine.addDictionary(BackendDictionary(name, rdDictionary, model.engineUpdated, manager, lifetime))
            // Removal goes by name, so it relies on the name passed to the `BackendDictionary`
            // constructor.
            lifetime.onTermination { engine.removeDictionary(name) }
        }
    }

    /**
     * Holds the names of custom dictionaries added by the last update and is guarded by its own
     * monitor.
     */
    private val currentCustomDictionaries = HashSet<String>()

    fun fireEngineUpdated(spellCheckerModel: SpellCheckerModel) {
        spellCheckerModel.engineUpdated.fire(true)
    }

    suspend fun updateCustomDictionaries(spellCheckerManager: SpellCheckerManager, spellCheckerModel: SpellCheckerModel, newDictionaries: Set<String>) {
        ThreadingAssertions.assertBackgroundThread()
        // Updates that overlap (paths changed twice in quick succession) take turns on the set.
        synchronized(currentCustomDictionaries) {
            for (currentDict in currentCustomDictionaries) {
                if (!newDictionaries.contains(currentDict))
                    // Example: with remembered {a, b} and new {b}, only a is removed here.
                    spellCheckerManager.spellChecker!!.removeDictionary(currentDict)
            }

            currentCustomDictionaries.clear()
            for (newDictPath in newDictionaries) {
                // The first applicable provider wins. A path with no provider, or whose `get`
                // returns null, is neither added nor remembered.
                CustomDictionaryProvider.EP_NAME.extensionList.firstOrNull { it.isApplicable(newDictPath) }
                    ?.get(newDictPath)?.also {
                        spellCheckerManager.spellChecker!!.addDictionary(it)
                        currentCustomDictionaries.add(it.name)
                    }
            }
        }
        // Switches to the EDT only after the lock is released, so firing never happens while
        // holding the set.
        withContext(Dispatchers.EDT) {
            fireEngineUpdated(spellCheckerModel)
        }
    }
}
