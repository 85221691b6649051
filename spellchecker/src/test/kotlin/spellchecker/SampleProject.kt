/*
 * Declares the sample languages, their spellchecking strategies and a suppressor that the
 * spellchecker tests use. It also defines SampleProject, which opens a project, builds a one-file
 * PSI tree and, in init, seeds the project's full backend spellchecker. The seeding adds a
 * Solution dictionary and three checked regions with their severities. problems and words run
 * SpellCheckingInspection over that file for the given scopes, so what they report depends on the
 * regions set in init.
 */
package spellchecker

import com.intellij.codeInspection.InspectionSuppressor
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.lang.Language
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.CompositePsiElement
import com.intellij.psi.impl.LeafPsiElement
import com.intellij.psi.impl.PsiFileImpl
import com.intellij.rider.rdclient.dotnet.spellchecker.strategy.BackendLanguageSpellcheckingStrategy
import com.intellij.rider.rdclient.dotnet.spellchecker.strategy.XmlBackendLanguageSpellcheckingStrategy
import com.intellij.spellchecker.inspections.SpellCheckingInspection
import com.intellij.spellchecker.inspections.SpellCheckingInspection.SpellCheckingScope
import com.jetbrains.rider.model.SpellCheckerTargetType.COMMENT
import com.jetbrains.rider.model.SpellCheckerTargetType.IDENTIFIER
import com.jetbrains.rider.model.SpellCheckerTargetType.LITERAL
import com.jetbrains.rider.protocol.SpellCheckerBackendStandIn.Region
import com.jetbrains.rider.protocol.StandInBackendProcess
import com.jetbrains.rider.protocol.getProtocolManager

// A language plug-in's part, declared by the tests and the example: languages, their strategies (registered
// in the test plugin.xml) and a suppressor.
object SampleLanguage : Language("Sample")
object SampleXmlLanguage : Language("SampleXml")
/**
 * Has no spellchecking strategy of its own.
 */
object PlainLanguage : Language("Plain")

class SampleSpellcheckingStrategy : BackendLanguageSpellcheckingStrategy(SampleLanguage)
class SampleXmlSpellcheckingStrategy : XmlBackendLanguageSpellcheckingStrategy(SampleXmlLanguage)

class SampleInspectionSuppressor : InspectionSuppressor {
  /**
   * Returns one suppress fix, named after toolId. Applying it does nothing.
   */
  override fun getSuppressActions(element: PsiElement?, toolId: String): Array<SuppressQuickFix> = arrayOf(object : SuppressQuickFix {
    override fun getFamilyName() = "Suppress $toolId for statement"
    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {}
  })
}

/**
 * A project with the file `int recieve = "helo"; // wrold`; its backend knows "receive", "hello" and "world"
 * and has checked the identifier and the literal (severity WARNING) and the comment (HINT).
 */
class SampleProject(application: ApplicationImpl, name: String) {
  val project = application.openProject(name)
  /**
   * Throws unless exactly one full host belongs to the project. The !! throws if the process has
   * no full backend.
   */
  val backend = getProtocolManager(application).protocolHosts.single { it.project.value == project }
    .let { (it.resharperProcess as StandInBackendProcess).full!!.spellChecker }
  /**
   * The leaves' offsets are int 0–3, recieve 4–11, " = " 11–14, "\"helo\"" 14–20 and ";" 20–21.
   * The file adds " " at 21–22 and "// wrold" at 22–30.
   */
  val statement = CompositePsiElement(*listOf("int", " ", "recieve", " = ", "\"helo\"", ";").map { LeafPsiElement(it) }.toTypedArray())
  val file = PsiFileImpl(project, "Sample.smp", SampleLanguage, statement, LeafPsiElement(" "), LeafPsiElement("// wrold"))

  init {
    backend.dictionary("Solution").content.addAll(listOf("receive", "hello", "world"))
    // The regions use file offsets: 4–11 is "recieve", 14–20 is the quoted "helo", and 22–30 is
    // the whole comment.
    backend.check(file.virtualFile.path, file.text, Region(IDENTIFIER, 4, 11, "WARNING"), Region(LITERAL, 14, 20, "WARNING"), Region(COMMENT, 22, 30, "HINT"))
  }

  fun problems(vararg scope: SpellCheckingScope): List<ProblemDescriptor> = SpellCheckingInspection().checkFile(file, scope.toSet())

  /**
   * Cuts each problem's range out of its element's text. For example, "\"helo\"" with range 1–5
   * yields helo.
   */
  fun words(vararg scope: SpellCheckingScope): List<String> = problems(*scope).map { it.textRangeInElement.substring(it.psiElement.text) }
}
