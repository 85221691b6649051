/*
 * Takes one sample project through the spell-checking steps that involve its backend and prints
 * each result. SampleProject supplies the project, its checked file, the backend's dictionaries
 * and the inspection's words and problems. The steps read suppression info for an identifier and
 * edit the backend's "Solution" dictionary. They then change the custom dictionary paths, wait for
 * the engine update, and apply the one rename fix found in code.
 */
package examples

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.rd.util.lifetime
import com.intellij.spellchecker.SpellCheckerManager
import com.intellij.spellchecker.inspections.SpellCheckingInspection.Companion.SPELL_CHECKING_INSPECTION_TOOL_NAME
import com.intellij.spellchecker.inspections.SpellCheckingInspection.SpellCheckingScope.Code
import com.intellij.spellchecker.inspections.SpellCheckingInspection.SpellCheckingScope.Comments
import com.intellij.spellchecker.inspections.SpellCheckingInspection.SpellCheckingScope.Literals
import com.intellij.spellchecker.settings.SpellCheckerSettings
import com.jetbrains.rdclient.actions.base.BackendActionRunner
import com.jetbrains.rider.inspections.suppression.IdeaInspectionBackendSuppressionSupport
import com.jetbrains.rider.intentions.altEnter.IntelliJBulbMenuModel
import com.jetbrains.rider.model.spellCheckerModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.spellChecker.rename.RiderGrammarAndSpellingDataKeys
import spellchecker.SampleProject
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText
import kotlin.system.exitProcess

/** Plays the host: a project whose backend checked a file with misspelled words in code, a literal and a comment. */
fun main() {
  val application = ApplicationImpl.start()
  val sample = SampleProject(application, "Spelling")
  val project = sample.project
  println("File: ${sample.file.text}")
  println("Words the inspection checks in code: ${sample.words(Code)}")
  println("Words the inspection checks in literals and comments: ${sample.words(Literals, Comments)}")

  // !! throws if no element sits at offset 4 of the file.
  val identifier = sample.file.findElementAt(4)!!
  val info = IdeaInspectionBackendSuppressionSupport.getSuppressionInfo(identifier, SPELL_CHECKING_INSPECTION_TOOL_NAME)
  // The info may be null, and then null is printed as the severity.
  println("Severity the backend gets to suppress '${identifier.text}': ${info?.severityId}")

  val engine = SpellCheckerManager.getInstance(project).spellChecker!!
  // The change is made on the backend's dictionary and read back through the frontend engine's
  // dictionary of the same name, sorted so the printed order is stable.
  sample.backend.dictionary("Solution").content.run { add("Spelling"); remove("hello") }
  println("Backend dictionary after the backend added 'Spelling' and removed 'hello': ${engine.getDictionary("Solution")!!.getWords().sorted()}")

  val directory = Files.createTempDirectory("dictionaries")
  val team = directory.resolve("team.dic").apply { writeText("kotlin\nrider\n") }
  val updated = CountDownLatch(1)
  // The listener is attached before the paths change so the update event cannot be missed; await
  // gives up after 5 s and its result is not checked.
  project.solution.spellCheckerModel.engineUpdated.advise(project.lifetime) { updated.countDown() }
  // Only team.dic is written; notes.txt is never created.
  SpellCheckerSettings.getInstance(project).customDictionariesPaths = listOf(team.toString(), directory.resolve("notes.txt").toString())
  updated.await(5, TimeUnit.SECONDS)
  println("Dictionaries after the custom paths changed to team.dic and notes.txt: ${engine.dictionaryNames.map { Path.of(it).fileName }}")

  val editor = (FileEditorManager.getInstance(project).openFile(sample.file.virtualFile, true).single() as TextEditor).editor
  // The caret offset before the intention is set to 4, the offset the identifier was taken from.
  editor.putUserData(IntelliJBulbMenuModel.BEFORE_INTENTION_CARET_OFFSET, 4)
  // single throws unless the code scope has exactly one problem with exactly one fix.
  val problem = sample.problems(Code).single()
  problem.fixes.single().applyFix(project, problem)
  // Lists each backend action the runner recorded, with the rename suggestions from its data
  // context and the caret afterwards.
  for (action in project.service<BackendActionRunner>().performed)
    println("The rename fix ran backend action ${action.actionId} with suggestions " +
            "${action.dataContext.getData(RiderGrammarAndSpellingDataKeys.FIX_TYPO_WITH_RENAME_DATA)}; caret at ${editor.caretModel.offset}")
  application.dispose()
  exitProcess(0)
}
