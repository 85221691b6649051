// Stand-in of the IDE platform: PSI utilities.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int get() = textRange.startOffset
