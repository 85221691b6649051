// Stand-in of the .NET frontend: the data key of the suggestions a backend rename of a typo offers.
package com.jetbrains.rider.spellChecker.rename

import com.intellij.openapi.actionSystem.DataKey

object RiderGrammarAndSpellingDataKeys {
  val FIX_TYPO_WITH_RENAME_DATA = DataKey<List<String>>("FixTypoWithRenameData")
}
