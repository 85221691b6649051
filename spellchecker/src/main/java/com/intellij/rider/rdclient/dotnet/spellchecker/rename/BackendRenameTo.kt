/*
 * Provides a quick fix for spelling problems that hands the rename to the backend. It finds the
 * selected text editor for the problem's file and restores the caret offset saved before the
 * intention menu opened. It then collects spelling suggestions for the reported word, packs
 * editor, project and suggestions into a data context, and fires the backend "RenameElement"
 * action with it. The fix sorts at top priority, shows the spellcheck icon and builds no preview.
 */
package com.intellij.rider.rdclient.dotnet.spellchecker.rename

import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Iconable
import com.intellij.spellchecker.SpellCheckerManager
import com.jetbrains.rdclient.actions.base.backendActionPerformed
import com.jetbrains.rider.intentions.altEnter.IntelliJBulbMenuModel
import com.jetbrains.rider.settings.RdClientDotnetBundle
import com.jetbrains.rider.spellChecker.rename.RiderGrammarAndSpellingDataKeys
import icons.SpellcheckerIcons
import javax.swing.Icon

@Suppress("UnstableApiUsage")
class BackendRenameTo : LocalQuickFix, Iconable, PriorityAction {
  override fun getFamilyName(): String = RdClientDotnetBundle.message("spellchecker.rename.to")
  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    // A descriptor whose element has no containing file breaks this fix's precondition, so it
    // fails at once.
    val file = descriptor.psiElement.containingFile ?: throw AssertionError("file != null")
    // Use the editor currently selected for the file; only text editors are handled
    val selectedEditor = FileEditorManager.getInstance(project).getSelectedEditor(file.virtualFile)
    if (selectedEditor !is TextEditor)
      return
    val editor = selectedEditor.editor

    // Put the caret back where it was before the intention popup was opened
    editor.getUserData(IntelliJBulbMenuModel.BEFORE_INTENTION_CARET_OFFSET)?.let {
      // The caret is restored before the action runs, so the rename starts from the offset saved
      // under this key.
      editor.caretModel.currentCaret.moveToOffset(it)
    }

    // This leaf is only checked for null; the word itself is cut from psiElement's text by
    // textRangeInElement.
    val selectedElement = descriptor.psiElement.findElementAt(descriptor.textRangeInElement.startOffset)
    val manager = SpellCheckerManager.getInstance(project)
    // Suggestions are asked for the reported word only, not the whole leaf (an identifier may hold
    // several words); with no leaf found, for the empty string.
    val suggestions = manager.getSuggestions(selectedElement?.let { descriptor.textRangeInElement.substring(descriptor.psiElement.text) } ?: "")
    val context = SimpleDataContext.builder()
      .add(CommonDataKeys.EDITOR, editor)
      .add(CommonDataKeys.PROJECT, project)
      .add(RiderGrammarAndSpellingDataKeys.FIX_TYPO_WITH_RENAME_DATA, suggestions)
      .build()
    // The event carries only the data context built above; backendActionPerformed passes it to the
    // rename action.
    val event = AnActionEvent.createFromDataContext("unknown", null, context)
    backendActionPerformed("RenameElement", event)
  }

  override fun getPriority(): PriorityAction.Priority = PriorityAction.Priority.TOP

  override fun getIcon(flags: Int): Icon = SpellcheckerIcons.Spellcheck

  override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo {
    // No preview is built, since the change comes from the backend action.
    return IntentionPreviewInfo.EMPTY
  }
}
