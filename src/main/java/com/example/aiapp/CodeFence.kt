package com.example.aiapp

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.LocalMarkdownDimens
import com.mikepenz.markdown.compose.LocalMarkdownPadding
import com.mikepenz.markdown.model.State

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.findChildOfType
import org.intellij.markdown.ast.getTextInNode

@Composable
fun CodeFence(content: String, node: ASTNode, style: TextStyle, replies: ParsedReplies, streaming: Boolean = false) {
    // A null from fenceContent renders nothing; the result is recomputed only when content or node
    // changes.
    val (code, language) = remember(content, node) { fenceContent(content, node) } ?: return
    CodeBlockText(code, language, style, replies, streaming)
}

@Composable
fun CodeBlock(content: String, node: ASTNode, style: TextStyle, replies: ParsedReplies, streaming: Boolean = false) {
    val (code, language) = remember(content, node) { fenceContent(content, node) } ?: return
    CodeBlockText(code, language, style, replies, streaming)
}

/** Code text of a fenced or indented block with its language, or null when the block has no body. */
fun fenceContent(content: String, node: ASTNode): Pair<String, Language?>? {
    val infoString = node.findChildOfType(MarkdownTokenTypes.FENCE_LANG)?.getTextInNode(content)?.toString()
    val language = fenceLanguage(infoString)
    if (node.type == MarkdownElementTypes.CODE_BLOCK) {
        // An indented block with no children has no text, so it yields null.
        val start = node.children.firstOrNull()?.startOffset ?: return null
        val end = node.children.lastOrNull()?.endOffset ?: return null
        // replaceIndent removes the indentation shared by every line.
        return content.substring(start, end).replaceIndent() to language
    }
    // With fewer than 3 children there is no body, so the block renders nothing.
    if (node.children.size < 3) return null
    val start = node.children[2].startOffset
    // Index of the earliest child that may end the body: 3 when an info string is present and
    // there are more than 3 children, else 2.
    val codeStart = if (infoString != null && node.children.size > 3) 2 + 1 else 2
    // Uses the second-to-last child so the last child is left out, never dropping below codeStart.
    // Example: 5 children with an info string gives end index 3; 3 children without one gives
    // index 1, raised to 2, so end is never before start.
    val end = node.children[(node.children.size - 2).coerceAtLeast(codeStart)].endOffset
    return content.substring(start, end).replaceIndent() to language
}

/** Highlighting is skipped while the reply is still streaming. */
@Composable
private fun CodeBlockText(code: String, language: Language?, style: TextStyle, replies: ParsedReplies, streaming: Boolean) {
    val colors = LocalMarkdownColors.current
    val dimens = LocalMarkdownDimens.current
    val padding = LocalMarkdownPadding.current
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .background(colors.codeBackground, RoundedCornerShape(dimens.codeBackgroundCornerSize))
            .semantics(mergeDescendants = false) { isTraversalGroup = true }
    ) {
        BasicText(
            replies.highlighted(code, language.takeIf { !streaming }),
            Modifier.horizontalScroll(rememberScrollState()).padding(padding.codeBlock),
            style = style
        )
    }
}

/** Every fenced/indented block with a known language in a parsed tree, as `(code, language)`. */
fun fences(parse: State): List<Pair<String, Language?>> {
    // A parse that is not Success gives an empty list.
    if (parse !is State.Success) return emptyList()
    val out = mutableListOf<Pair<String, Language?>>()
    fun walk(node: ASTNode) {
        // Code nodes are not searched further for nested blocks.
        if (node.type == MarkdownElementTypes.CODE_FENCE || node.type == MarkdownElementTypes.CODE_BLOCK) {
            val pair = fenceContent(parse.content, node)
            // Blocks with no body or an unknown language are left out.
            if (pair?.second != null) out += pair
        } else node.children.forEach(::walk)
    }
    walk(parse.node)
    return out
}
