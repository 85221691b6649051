/*
 * Presents a word list held by the backend, reached through the protocol model, as an editable
 * spell-checker dictionary. Local edits update both the in-memory set and the backend's `content`.
 * Changes to the backend content arrive through the `advise` subscription, pass through the spell
 * checker's transformation, and then signal `engineUpdateSink`. The set is a concurrent key set,
 * so `contains` reads it without extra locking.
 */
package com.intellij.rider.rdclient.dotnet.spellchecker

import com.intellij.spellchecker.SpellCheckerManager
import com.intellij.spellchecker.dictionary.EditableDictionary
import com.intellij.spellchecker.util.Strings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rider.model.RdDictionary
import java.util.concurrent.ConcurrentHashMap

class BackendDictionary(
    override val name: String,
    private val rdDictionary: RdDictionary,
    private val engineUpdateSink: ISignal<Boolean>,
    private val spellCheckerManager: SpellCheckerManager,
    lifetime: Lifetime,
) : EditableDictionary {
    /**
     * The words that `contains` checks. The protocol handler adds transformed forms, while local
     * edits store words exactly as given.
     */
    private val transformedWords = ConcurrentHashMap.newKeySet<String>()

    init {
        // Mirror backend content changes as transformed words; skip the engine update when no transformation is available
        rdDictionary.content.advise(lifetime) { addRemove, word ->
            when (addRemove) {
                AddRemove.Add -> {
                    // `?: return@advise` leaves the lambda when the spell checker or its
                    // transformation is null, so such a change is dropped and no engine update
                    // fires.
                    transformedWords.add(spellCheckerManager.spellChecker?.transformation?.transform(word) ?: return@advise)
                }

                AddRemove.Remove -> {
                    transformedWords.remove(spellCheckerManager.spellChecker?.transformation?.transform(word) ?: return@advise)
                }
            }
            // Reached only after an add or remove actually went through, so the engine is told to
            // refresh.
            engineUpdateSink.fire(true)
        }
    }

    /**
     * A miss returns null rather than false, so this dictionary never rejects a word by itself.
     */
    override fun contains(word: String): Boolean? = if (word in transformedWords)  true else null

    override fun clear() {
        transformedWords.clear()
        rdDictionary.content.clear()
    }

    /**
     * Clears all words from the dictionary and adds new ones.
     *
     * @param words collection of new words to add to the dictionary.
     */
    override fun replaceAll(words: Collection<String>?) {
        transformedWords.clear()
        rdDictionary.content.clear()
        // A null argument leaves the dictionary empty on both sides.
        if (words != null) {
            transformedWords.addAll(words)
            rdDictionary.content.addAll(words)
        }
    }

    /**
     * Returns the live set, not a copy, so callers see later additions and removals.
     */
    override fun getWords(): Set<String> = transformedWords

    override fun getEditableWords(): Set<String> = transformedWords

    /**
     * Builds a new set on each call, keeping only words that `Strings.isMixedCase` accepts.
     */
    override fun getCamelCaseWords(): Set<String> = transformedWords.filter { Strings.isMixedCase(it) }.toSet()

    /**
     * Remove `word` from a dictionary.
     */
    override fun removeFromDictionary(word: String?) {
        // A null word is ignored, and neither side changes.
        word?.let {
            transformedWords.remove(it)
            rdDictionary.content.remove(it)
        }
    }

    override fun addToDictionary(word: String?) {
        word?.let {
            transformedWords.add(it)
            rdDictionary.content.add(it)
        }
    }

    override fun addToDictionary(words: Collection<String>?) {
        words?.let {
            transformedWords.addAll(it)
            rdDictionary.content.addAll(words)
        }
    }
}
