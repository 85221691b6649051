/*
 * Tests the frontend spellchecker against the sample project's backend. The backend's dictionaries
 * appear in the spellchecking engine, and frontend edits write back to the backend. The tests also
 * cover custom dictionary paths, inspection results by scope, suppression info, and which rename
 * fix an element gets. JUnit creates a new instance for each test method by default, so the field
 * initializers start a fresh application and sample project every time. engineUpdates records each
 * engineUpdated signal from the model, so tests can count updates or wait for one.
 */
package spellchecker

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.impl.LeafPsiElement
import com.intellij.psi.impl.PsiFileImpl
import com.intellij.rider.rdclient.dotnet.spellchecker.rename.BackendRenameTo
import com.intellij.spellchecker.SpellCheckerManager
import com.intellij.spellchecker.dictionary.EditableDictionary
import com.intellij.spellchecker.inspections.SpellCheckingInspection
import com.intellij.spellchecker.inspections.SpellCheckingInspection.Companion.SPELL_CHECKING_INSPECTION_TOOL_NAME as TOOL
import com.intellij.spellchecker.inspections.SpellCheckingInspection.SpellCheckingScope.*
import com.intellij.spellchecker.quickfixes.RenameTo
import com.intellij.spellchecker.quickfixes.SpellCheckerQuickFixFactory
import com.intellij.spellchecker.settings.SpellCheckerSettings
import com.intellij.spellchecker.tokenizer.LanguageSpellchecking
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy.Companion.EMPTY_TOKENIZER
import com.jetbrains.rdclient.actions.base.BackendActionRunner
import com.jetbrains.rider.inspections.suppression.IdeaInspectionBackendSuppressionSupport.Companion.getSuppressionInfo
import com.jetbrains.rider.inspections.suppression.InspectionSuppressionInfo
import com.jetbrains.rider.intentions.altEnter.IntelliJBulbMenuModel.Companion.BEFORE_INTENTION_CARET_OFFSET
import com.jetbrains.rider.model.spellCheckerModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.spellChecker.rename.RiderGrammarAndSpellingDataKeys.FIX_TYPO_WITH_RENAME_DATA
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.io.path.writeText

class SpellcheckerTest {
  /**
   * A new application and project for each test instance.
   */
  private val sample = SampleProject(ApplicationImpl.start(), "Spelling")
  private val project = sample.project
  private val engine = SpellCheckerManager.getInstance(project).spellChecker!!
  private val team = sample.backend.dictionary("Team")
  /**
   * The engine's view of the backend's Team dictionary. The cast throws if that dictionary is not
   * editable.
   */
  private val teamDictionary = engine.getDictionary("Team") as EditableDictionary
  /** For each engine update: whether it fired on the EDT. */
  private val engineUpdates = LinkedBlockingQueue<Boolean>()
    .also { updates -> project.solution.spellCheckerModel.engineUpdated.advise(project.lifetime) { updates.add(EventQueue.isDispatchThread()) } }

  @Test
  fun `backend dictionary holds the backend's words transformed and fires an engine update per change`() {
    // " Kotlin " is trimmed and lowercased, so the engine holds "kotlin".
    team.content.addAll(listOf(" Kotlin ", "rider"))
    team.content.remove("rider")
    assertEquals(setOf("kotlin"), teamDictionary.getWords())
    // Three updates: one for each of the two added words and one for the removal.
    assertEquals(3, engineUpdates.size)
    assertEquals(true, teamDictionary.contains("kotlin"))
    // An unknown word gives null, not false.
    assertNull(teamDictionary.contains("rider"))
    project.solution.spellCheckerModel.dictionaries.remove("Team")
    assertNull(engine.getDictionary("Team"), "a dictionary the backend drops leaves the engine")
  }

  @Test
  fun `frontend edits write through to the backend's set, null words change nothing`() {
    teamDictionary.addToDictionary("camelCase")
    teamDictionary.addToDictionary(listOf("Plain", "gone"))
    teamDictionary.removeFromDictionary("gone")
    // Null inputs change nothing; the set below shows only the real edits.
    teamDictionary.addToDictionary(null as String?)
    teamDictionary.addToDictionary(null as Collection<String>?)
    teamDictionary.removeFromDictionary(null)
    assertEquals(setOf("camelCase", "Plain"), team.content.toSet())
    // Only "camelCase" has an inner capital letter.
    assertEquals(setOf("camelCase"), teamDictionary.getCamelCaseWords())
    teamDictionary.replaceAll(listOf("only"))
    assertEquals(setOf("only"), team.content.toSet())
    teamDictionary.clear()
    // The union checks that both the backend set and the engine's words are empty.
    assertEquals(emptySet<String>(), team.content.toSet() + teamDictionary.getWords())
  }

  @Test
  fun `custom dictionary paths are loaded by the accepting provider, replaced, then the engine updates on the EDT`(@TempDir dir: Path) {
    // All three files hold the same words. Only c.txt has a different extension.
    val (a, b, text) = listOf("a.dic", "b.dic", "c.txt").map { dir.resolve(it).apply { writeText("alpha\nbeta\n") }.toString() }
    val settings = SpellCheckerSettings.getInstance(project)
    // Includes a .txt file and a path that does not exist. The names checked below show that only
    // the two .dic files were loaded.
    settings.customDictionariesPaths = listOf(a, b, text, dir.resolve("missing.dic").toString())
    // poll waits up to 5 seconds. true means the update ran on the EDT.
    assertEquals(true, engineUpdates.poll(5, SECONDS))
    assertEquals(setOf(a, b, "Solution", "Team"), engine.dictionaryNames)
    // "Alpha" is accepted although the file holds "alpha".
    assertTrue(engine.isCorrect("Alpha"))
    // Replacing the list removes a from the engine.
    settings.customDictionariesPaths = listOf(b)
    assertEquals(true, engineUpdates.poll(5, SECONDS))
    assertEquals(setOf(b, "Solution", "Team"), engine.dictionaryNames)
  }

  @Test
  fun `inspection checks the backend's words inside each leaf, filtered by scope`() {
    // Code finds the identifier, Literals the string, and Comments the comment.
    assertEquals(listOf("recieve", "helo", "wrold"), sample.words(Code, Literals, Comments))
    assertEquals(listOf("recieve"), sample.words(Code))
    assertEquals(listOf("helo", "wrold"), sample.words(Literals, Comments))
    // The range 1–5 in "\"helo\"" leaves out the quotes.
    assertEquals(listOf(TextRange(1, 5)), sample.problems(Literals).map { it.textRangeInElement })
  }

  @Test
  fun `composites, files without targets or document and deleted words give no words, xml strategy goes by file language`() {
    val strategy = LanguageSpellchecking.INSTANCE.forLanguage(SampleLanguage)!!
    val scope = entries.toSet()
    // A composite element gets no tokens.
    assertSame(EMPTY_TOKENIZER, strategy.getTokenizer(sample.statement, scope))
    // A file the backend never checked, so its leaf gets no tokens.
    val untargeted = PsiFileImpl(project, "Other.smp", SampleLanguage, LeafPsiElement("wrold"))
    assertSame(EMPTY_TOKENIZER, strategy.getTokenizer(untargeted.firstChild!!, scope))
    assertEquals(listOf("wrold"), sample.words(Comments))
    // Offsets 25–30 are "wrold" inside "// wrold", which leaves the comment with no misspelling.
    PsiDocumentManager.getInstance(project).getDocument(sample.file)!!.deleteString(25, 30)
    assertEquals(emptyList<String>(), sample.words(Comments))
    // After the virtual file is deleted, the file has no document, so the identifier gets no
    // tokens.
    sample.file.virtualFile.delete(null)
    assertSame(EMPTY_TOKENIZER, strategy.getTokenizer(sample.file.findElementAt(4)!!, scope))

    val xml = LanguageSpellchecking.INSTANCE.forLanguage(SampleXmlLanguage)!!
    val xmlTag = LeafPsiElement("<a/>").also { PsiFileImpl(project, "a.xml", SampleXmlLanguage, it) }
    val docTag = LeafPsiElement("<b/>", SampleXmlLanguage).also { PsiFileImpl(project, "b.smp", SampleLanguage, it) }
    // The language of the containing file decides the result. An xml-language leaf inside a Sample
    // file is not claimed.
    assertEquals(listOf(true, false), listOf(xml.isMyContext(xmlTag), xml.isMyContext(docTag)))
  }

  @Test
  fun `suppress actions come from the language's suppressor, the backend gets the targets' severity`() {
    val identifier = sample.file.findElementAt(4)!!
    // The name comes from SampleInspectionSuppressor.
    assertEquals(listOf("Suppress $TOOL for statement"), SpellCheckingInspection().getBatchSuppressActions(identifier).map { it.getFamilyName() })
    // Offset 4 is the start of "recieve", whose region has severity WARNING.
    assertEquals(InspectionSuppressionInfo(TOOL, "WARNING"), getSuppressionInfo(identifier, TOOL))
  }

  @Test
  fun `suppression severity is shared by all targets or null, and other tools get no info`() {
    // The statement covers the identifier and the literal, which are both WARNING.
    assertEquals(InspectionSuppressionInfo(TOOL, "WARNING"), getSuppressionInfo(sample.statement, TOOL))
    // The file mixes WARNING and HINT, so the severity is null.
    assertEquals(InspectionSuppressionInfo(TOOL, null), getSuppressionInfo(sample.file, TOOL))
    // Offset 0 is "int", which has no region. Info is still returned, with a null severity.
    assertEquals(InspectionSuppressionInfo(TOOL, null), getSuppressionInfo(sample.file.findElementAt(0)!!, TOOL))
    assertNull(getSuppressionInfo(sample.file.findElementAt(4)!!, "OtherInspection"))
  }

  @Test
  fun `backend rename restores the caret and runs RenameElement with the suggestions`() {
    val editor = (FileEditorManager.getInstance(project).openFile(sample.file.virtualFile, true).single() as TextEditor).editor
    // Saves offset 6 as the caret position before the intention and moves the caret elsewhere. The
    // fix must restore 6.
    editor.putUserData(BEFORE_INTENTION_CARET_OFFSET, 6)
    editor.caretModel.moveToOffset(25)
    val problem = sample.problems(Code).single()
    val fix = problem.fixes.single() as BackendRenameTo
    fix.applyFix(project, problem)
    assertEquals(6, editor.caretModel.offset)
    // single also checks that exactly one action was run.
    val action = project.service<BackendActionRunner>().performed.single()
    assertEquals("RenameElement", action.actionId)
    assertSame(editor, action.dataContext.getData(CommonDataKeys.EDITOR))
    assertSame(project, action.dataContext.getData(CommonDataKeys.PROJECT))
    // The suggestion comes from the Solution dictionary seeded by SampleProject.
    assertEquals(listOf("receive"), action.dataContext.getData(FIX_TYPO_WITH_RENAME_DATA))
  }

  @Test
  fun `an element no backend strategy claims gets the platform's rename`() {
    val plain = PsiFileImpl(project, "notes.txt", PlainLanguage, LeafPsiElement("wrold"))
    // No backend strategy is registered for PlainLanguage, so the platform's RenameTo fix is used.
    assertInstanceOf(RenameTo::class.java, SpellCheckerQuickFixFactory.rename(plain.firstChild!!))
  }
}
