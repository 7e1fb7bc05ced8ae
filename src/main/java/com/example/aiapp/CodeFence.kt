/*
 * Renders Markdown code blocks as highlighted, horizontally scrolling text, and extracts their
 * code and language from the parsed tree. CodeFence and CodeBlock both slice the block's text with
 * fenceContent and pass it to CodeBlockText, which asks ParsedReplies for the highlighted text.
 * fenceLanguage maps an info string to a Language through FENCE_LANGUAGES, and fileLanguage reuses
 * it for filename extensions. fences walks a successful parse with the same extraction, so it sees
 * the same text the renderers show.
 */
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

/** Info-string names and file extensions mapped to highlighter languages. */
private val FENCE_LANGUAGES = mapOf(
    "kotlin" to Language.KOTLIN, "kt" to Language.KOTLIN, "kts" to Language.KOTLIN,
    "rust" to Language.RUST, "rs" to Language.RUST,
    "sh" to Language.SHELL, "bash" to Language.SHELL, "shell" to Language.SHELL,
    "zsh" to Language.SHELL, "console" to Language.SHELL,
    "python" to Language.PYTHON, "py" to Language.PYTHON,
    "javascript" to Language.JAVASCRIPT, "js" to Language.JAVASCRIPT, "jsx" to Language.JAVASCRIPT,
    "typescript" to Language.TYPESCRIPT, "ts" to Language.TYPESCRIPT, "tsx" to Language.TYPESCRIPT,
    "java" to Language.JAVA, "c" to Language.C, "h" to Language.C,
    "cpp" to Language.CPP, "c++" to Language.CPP, "cc" to Language.CPP, "hpp" to Language.CPP,
    "csharp" to Language.CSHARP, "cs" to Language.CSHARP, "c#" to Language.CSHARP,
    "go" to Language.GO, "golang" to Language.GO, "swift" to Language.SWIFT,
    "dart" to Language.DART, "ruby" to Language.RUBY, "rb" to Language.RUBY,
    "php" to Language.PHP, "perl" to Language.PERL, "pl" to Language.PERL,
    "coffeescript" to Language.COFFEESCRIPT, "coffee" to Language.COFFEESCRIPT,
    "ron" to Language.RON, "toml" to Language.TOML, "fish" to Language.FISH,
    "json" to Language.JSON, "markdown" to Language.MARKDOWN, "md" to Language.MARKDOWN,
)

/**
 * The extraction is remembered per content and node, so recomposition only slices again when
 * either changes. A block without a body renders nothing.
 */
@Composable
fun CodeFence(content: String, node: ASTNode, style: TextStyle, replies: ParsedReplies, streaming: Boolean = false) {
    val (code, language) = remember(content, node) { fenceContent(content, node) } ?: return
    CodeBlockText(code, language, style, replies, streaming)
}

/**
 * Same path as CodeFence, used for indented blocks; fenceContent tells the two node kinds apart
 * itself.
 */
@Composable
fun CodeBlock(content: String, node: ASTNode, style: TextStyle, replies: ParsedReplies, streaming: Boolean = false) {
    val (code, language) = remember(content, node) { fenceContent(content, node) } ?: return
    CodeBlockText(code, language, style, replies, streaming)
}

/** Code text of a fenced or indented block with its language, or null when the block has no body. */
fun fenceContent(content: String, node: ASTNode): Pair<String, Language?>? {
    // Null when the node has no FENCE_LANG child, and then the language is null too.
    val infoString = node.findChildOfType(MarkdownTokenTypes.FENCE_LANG)?.getTextInNode(content)?.toString()
    val language = fenceLanguage(infoString)
    if (node.type == MarkdownElementTypes.CODE_BLOCK) {
        // An indented block spans from its first child to its last, and a childless node gives
        // null. replaceIndent strips the shared indent, such as four spaces, along with a blank
        // first or last line.
        val start = node.children.firstOrNull()?.startOffset ?: return null
        val end = node.children.lastOrNull()?.endOffset ?: return null
        return content.substring(start, end).replaceIndent() to language
    }
    // A fence with fewer than three children has no body, so it gives null. The code starts at the
    // third child, and replaceIndent drops any blank first line taken in here.
    if (node.children.size < 3) return null
    val start = node.children[2].startOffset
    val minEndIndex = if (infoString != null && node.children.size > 3) 3 else 2
    // Uses the second-to-last child so the last child is left out, never dropping below minEndIndex.
    // Example: 5 children with an info string gives end index 3; 3 children without one gives
    // index 1, raised to 2, so end is never before start.
    val end = node.children[(node.children.size - 2).coerceAtLeast(minEndIndex)].endOffset
    return content.substring(start, end).replaceIndent() to language
}

/** Highlighting is skipped while the reply is still streaming. */
@Composable
private fun CodeBlockText(code: String, language: Language?, style: TextStyle, replies: ParsedReplies, streaming: Boolean) {
    val colors = LocalMarkdownColors.current
    val dimens = LocalMarkdownDimens.current
    val padding = LocalMarkdownPadding.current
    // The 8dp vertical padding comes before background, so it leaves a gap outside the rounded
    // code background. The traversal group keeps accessibility traversal of the block's contents
    // together.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .background(colors.codeBackground, RoundedCornerShape(dimens.codeBackgroundCornerSize))
            .semantics(mergeDescendants = false) { isTraversalGroup = true }
    ) {
        // Scrolling is applied before the inner padding, so the padding scrolls with the text and
        // long lines are never wrapped.
        BasicText(
            replies.highlighted(code, language.takeIf { !streaming }),
            Modifier.horizontalScroll(rememberScrollState()).padding(padding.codeBlock),
            style = style
        )
    }
}

/**
 * The name is trimmed and lowercased before lookup, so " Kotlin " finds KOTLIN; a null or unlisted
 * name gives null.
 */
fun fenceLanguage(name: String?): Language? =
    name?.trim()?.lowercase()?.let(FENCE_LANGUAGES::get)

/** Language from a filename's extension. */
fun fileLanguage(name: String): Language? {
    // dot < 1 rejects names with no dot and names whose only dot leads, like ".bashrc". For
    // example, "main.rs" gives dot 4 and extension "rs", which maps to RUST; "a.tar.gz" looks up
    // only "gz", which is not listed.
    val dot = name.lastIndexOf('.')
    return if (dot < 1) null else fenceLanguage(name.substring(dot + 1))
}

/** Every fenced/indented block with a known language in a parsed tree, as `(code, language)`. */
fun fences(parse: State): List<Pair<String, Language?>> {
    // Any state other than Success gives an empty list.
    if (parse !is State.Success) return emptyList()
    val out = mutableListOf<Pair<String, Language?>>()
    fun walk(node: ASTNode) {
        // The walk does not descend into code nodes, so only the outermost ones are visited.
        // Children are walked in sequence, so results keep document order.
        if (node.type == MarkdownElementTypes.CODE_FENCE || node.type == MarkdownElementTypes.CODE_BLOCK) {
            val pair = fenceContent(parse.content, node)
            if (pair?.second != null) out += pair
        } else node.children.forEach(::walk)
    }
    walk(parse.node)
    return out
}
