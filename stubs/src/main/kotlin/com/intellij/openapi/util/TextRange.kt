// Stand-in of the IDE platform: text ranges and segments of a text.
package com.intellij.openapi.util

interface Segment {
  val startOffset: Int
  val endOffset: Int
}

data class TextRange(override val startOffset: Int, override val endOffset: Int) : Segment {
  val length: Int get() = endOffset - startOffset

  fun contains(range: TextRange): Boolean = startOffset <= range.startOffset && range.endOffset <= endOffset
  fun intersectsStrict(range: TextRange): Boolean = maxOf(startOffset, range.startOffset) < minOf(endOffset, range.endOffset)
  fun shiftLeft(delta: Int): TextRange = TextRange(startOffset - delta, endOffset - delta)
  fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)
  fun substring(text: String): String = text.substring(startOffset, endOffset)

  companion object {
    fun from(offset: Int, length: Int): TextRange = TextRange(offset, offset + length)
  }
}
