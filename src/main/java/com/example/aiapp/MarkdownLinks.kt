package com.example.aiapp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.node.Ref
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle

import com.mikepenz.markdown.annotator.annotatorSettings
import com.mikepenz.markdown.annotator.AnnotatorSettings
import com.mikepenz.markdown.annotator.buildMarkdownAnnotatedString
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.model.markdownAnnotator
import com.mikepenz.markdown.model.ReferenceLinkHandler
import com.mikepenz.markdown.utils.getUnescapedTextInNode

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.findChildOfType
import org.intellij.markdown.flavours.gfm.GFMTokenTypes

import kotlin.math.max
import kotlin.math.min

/**
 * Null means plain taps on markdown text are neither handled nor consumed.
 */
val LocalMarkdownTap = compositionLocalOf<(() -> Unit)?> { null }

@Composable
fun rememberMarkdownTap(onTap: () -> Unit): () -> Unit {
    val current by rememberUpdatedState(onTap)
    // Returns one stable lambda that always calls the latest onTap, so a new onTap does not change
    // the CompositionLocal value or restart pointerInput keyed on it.
    return remember { { current() } }
}

// String annotation tags marking inline-code chips and link targets in the built text.
private const val CHIP_TAG = "code"
private const val LINK_TAG = "url"

/** Markdown text whose links open on tap; plain taps go to [LocalMarkdownTap]. */
@Composable
fun LinkedText(model: MarkdownComponentModel, style: TextStyle) =
    LinkedText(model.content, model.node, style)

@Composable
fun LinkedHeading(model: MarkdownComponentModel, style: TextStyle) {
    // Uses the heading's content child so the ATX or setext markers are not rendered; falls back
    // to the whole node.
    val node = model.node.findChildOfType(MarkdownTokenTypes.ATX_CONTENT)
        ?: model.node.findChildOfType(MarkdownTokenTypes.SETEXT_CONTENT)
        ?: model.node
    LinkedText(model.content, node, style, Modifier.semantics { heading() })
}

@Composable
fun LinkedText(content: String, node: ASTNode, style: TextStyle, modifier: Modifier = Modifier) {
    val settings = plainLinkSettings()
    val text = remember(content, node, style) { content.buildMarkdownAnnotatedString(node, style, settings) }
    val uriHandler = LocalUriHandler.current
    val plainTap = LocalMarkdownTap.current
    // Latest layout, used to map tap positions back to character offsets.
    val layout = remember { Ref<TextLayoutResult>() }
    val color = if (style.color != Color.Unspecified) style.color else LocalMarkdownColors.current.text
    val chips = remember(text) { text.getStringAnnotations(CHIP_TAG, 0, text.length) }
    val chipColor = LocalMarkdownColors.current.inlineCodeBackground
    // Chip backgrounds, recomputed on every text layout.
    val chipRects = remember { Ref<List<Rect>>() }
    // Skips the draw modifier entirely when the text has no code chips.
    val paintChips = if (chips.isEmpty()) Modifier else Modifier.drawBehind {
        chipRects.value?.forEach { drawRect(chipColor, it.topLeft, it.size) }
    }
    val pointerModifier = modifier.then(paintChips)
        .pointerInput(text, plainTap) {
            awaitEachGesture {
                // The gesture still starts if another handler already consumed the down event.
                awaitFirstDown(requireUnconsumed = false)
                // Only a release before the long-press timeout counts as a tap.
                val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                    waitForUpOrCancellation()
                } ?: return@awaitEachGesture
                val url = text.linkAt(layout.value, up.position)
                if (url != null) {
                    // Consumed so that enclosing tap handlers do not also react to a link tap.
                    up.consume()
                    uriHandler.openUri(url)
                } else if (plainTap != null) {
                    up.consume()
                    plainTap()
                }
            }
        }
    // Remembered per color so BasicText gets the same producer instance across recompositions.
    val contentColor = remember(color) { ColorProducer { color } }
    // Stores the layout for tap hit-testing and refreshes the chip rects that drawBehind reads.
    BasicText(text, pointerModifier, style, onTextLayout = { layout.value = it; chipRects.value = chips.flatMap { c -> it.chipRects(c.start, c.end) } }, color = contentColor)
}

/** The link URL annotated at [position], or null. */
private fun AnnotatedString.linkAt(layout: TextLayoutResult?, position: Offset): String? {
    // Taps before the first layout never resolve to a link.
    if (layout == null) return null
    val hitOffset = layout.getOffsetForPosition(position)
    // The reported offset may be the one after the glyph that was hit.
    val offset = (hitOffset - 1..hitOffset).firstOrNull {
        it in indices && layout.getBoundingBox(it).contains(position)
    } ?: return null
    // The one-character range [offset, offset + 1) returns annotations that cover that character.
    return getStringAnnotations(LINK_TAG, offset, offset + 1).firstOrNull()?.item
}

/**
 * Appends a code span as a space-padded chip tagged with [CHIP_TAG]; its background
 * is painted separately behind the text.
 */
private fun appendCodeChip(
    builder: AnnotatedString.Builder,
    content: String,
    node: ASTNode,
    settings: AnnotatorSettings,
): Boolean {
    if (node.type != MarkdownElementTypes.CODE_SPAN) return false
    builder.pushStringAnnotation(CHIP_TAG, "")
    // The span background is cleared because drawBehind paints one rect per line instead.
    builder.pushStyle(settings.codeSpanStyle.copy(background = Color.Unspecified))
    // The padding spaces fall inside the annotation, so the painted chip extends past the code
    // text on both sides.
    builder.append(' ')
    // Children without the surrounding backtick tokens.
    builder.buildMarkdownAnnotatedString(content, node.children.drop(1).dropLast(1), settings)
    builder.append(' ')
    builder.pop()
    // Pops the style, then the annotation, in reverse push order.
    builder.pop()
    return true
}

/** One bounding rect per line that the range [start, end) covers. */
private fun TextLayoutResult.chipRects(start: Int, end: Int): List<Rect> = buildList {
    // End is exclusive, so the last covered character is at end - 1. A chip always has its two
    // padding spaces, so the range is never empty.
    for (line in getLineForOffset(start)..getLineForOffset(end - 1)) {
        val from = max(start, getLineStart(line))
        // With visibleEnd, trailing whitespace at a line wrap is not painted.
        val to = min(end, getLineEnd(line, visibleEnd = true))
        // Skips lines where the range only covers that trailing whitespace.
        if (from >= to) continue
        val a = getBoundingBox(from)
        val b = getBoundingBox(to - 1)
        // Unions the first and last glyph boxes, so the rect is correct even when the
        // right-to-left order puts a to the right of b.
        add(Rect(minOf(a.left, b.left), minOf(a.top, b.top), maxOf(a.right, b.right), maxOf(a.bottom, b.bottom)))
    }
}

/** Annotator settings that render links as plain tappable text and code spans as chips. */
@Composable
private fun plainLinkSettings(): AnnotatorSettings {
    // The annotator needs the settings it is part of, so they are handed over through a ref.
    val selfRef = remember { Ref<AnnotatorSettings>() }
    val annotator = remember {
        markdownAnnotator { content, child ->
            appendPlainLink(this, content, child, selfRef.value!!) ||
                appendCodeChip(this, content, child, selfRef.value!!)
        }
    }
    val settings = annotatorSettings(annotator = annotator)
    // Set on every composition; the annotator reads it only while text is being built, after this
    // assignment.
    selfRef.value = settings
    return settings
}

/** Appends links and images as styled text annotated with their URL under [LINK_TAG]. */
private fun appendPlainLink(
    builder: AnnotatedString.Builder,
    content: String,
    node: ASTNode,
    settings: AnnotatorSettings,
): Boolean {
    val destination: String
    val linkText: String
    val displayChildren: List<ASTNode>?
    when (node.type) {
        MarkdownElementTypes.INLINE_LINK -> {
            val label = node.findChildOfType(MarkdownElementTypes.LINK_TEXT) ?: return false
            destination = node.findChildOfType(MarkdownElementTypes.LINK_DESTINATION)
                ?.getUnescapedTextInNode(content)?.removeSurrounding("<", ">") ?: return false
            linkText = destination
            // Label children without the surrounding brackets.
            displayChildren = label.children.drop(1).dropLast(1)
        }
        MarkdownElementTypes.AUTOLINK -> {
            destination = node.getUnescapedTextInNode(content).removeSurrounding("<", ">")
            linkText = destination
            displayChildren = null
        }
        GFMTokenTypes.GFM_AUTOLINK -> {
            destination = node.getUnescapedTextInNode(content)
            linkText = destination
            displayChildren = null
        }
        MarkdownElementTypes.IMAGE -> {
            destination = node.resolveImageLink(content, settings.referenceLinkHandler) ?: return false
            // Falls back to the URL when the image has no alt text.
            linkText = node.resolveImageAlt(content) ?: destination
            displayChildren = null
        }
        else -> return false
    }
    builder.pushStringAnnotation(LINK_TAG, destination)
    // An empty style keeps the push and pop calls balanced when no link style is set.
    builder.pushStyle(settings.linkTextSpanStyle.style ?: SpanStyle())
    if (displayChildren != null) {
        builder.buildMarkdownAnnotatedString(content, displayChildren, settings)
    } else {
        builder.append(linkText)
    }
    builder.pop()
    builder.pop()
    return true
}

/** The link node inside an image: inline, or a full or short reference. */
private fun ASTNode.imageLink(): ASTNode? =
    findChildOfType(MarkdownElementTypes.INLINE_LINK)
        ?: findChildOfType(MarkdownElementTypes.FULL_REFERENCE_LINK)
        ?: findChildOfType(MarkdownElementTypes.SHORT_REFERENCE_LINK)

/** An image's URL: its inline destination, or its reference label looked up in [handler]. */
private fun ASTNode.resolveImageLink(content: String, handler: ReferenceLinkHandler?): String? {
    val link = imageLink() ?: return null
    link.findChildOfType(MarkdownElementTypes.LINK_DESTINATION)?.let {
        return it.getUnescapedTextInNode(content).removeSurrounding("<", ">")
    }
    val label = link.findChildOfType(MarkdownElementTypes.LINK_LABEL) ?: return null
    return handler?.find(label.getUnescapedTextInNode(content))
}

/** An image's alt text without its brackets, or null when it has none. */
private fun ASTNode.resolveImageAlt(content: String): String? {
    val link = imageLink() ?: return null
    val text = link.findChildOfType(MarkdownElementTypes.LINK_TEXT)
        ?: link.findChildOfType(MarkdownElementTypes.LINK_LABEL)
        ?: return null
    return text.getUnescapedTextInNode(content).removeSurrounding("[", "]").takeIf { it.isNotBlank() }
}
