package com.example.aiapp

import androidx.compose.runtime.Composable
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.elements.listDepth
import com.mikepenz.markdown.m3.elements.MarkdownCheckBox

/**
 * Shared composable renderers for markdown elements: text, paragraphs, headings,
 * lists, tables and checkboxes.
 */
object MarkdownRenderers {

    /**
     * Shares LinkedText with `paragraph`; only the typography style differs.
     */
    internal val text: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedText(
            model = it,
            style = it.typography.text
        )
    }

    internal val heading1: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h1
        )
    }

    internal val heading2: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h2
        )
    }

    internal val heading3: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h3
        )
    }

    internal val heading4: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h4
        )
    }

    internal val heading5: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h5
        )
    }

    internal val heading6: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h6
        )
    }

    /**
     * Same body and h1 style as `heading1`, but a separate value, so any change to the
     * h1 heading rendering has to be made in both.
     */
    internal val setextHeading1: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h1
        )
    }

    /**
     * Duplicates `heading2` with the h2 style; keep the two in step.
     */
    internal val setextHeading2: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h2
        )
    }

    internal val paragraph: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedText(
            model = it,
            style = it.typography.paragraph
        )
    }

    /**
     * Depth is read from the component with listDepth, so a nested list gets its level without
     * a caller passing it in.
     */
    internal val orderedList: @Composable (MarkdownComponentModel) -> Unit = {
        MarkdownList(
            content = it.content,
            list = it.node,
            depth = it.listDepth
        )
    }

    /**
     * Identical to `orderedList`; changes to list rendering belong in both.
     */
    internal val unorderedList: @Composable (MarkdownComponentModel) -> Unit = {
        MarkdownList(
            content = it.content,
            list = it.node,
            depth = it.listDepth
        )
    }

    internal val table: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedTable(
            text = it.content,
            node = it.node,
            style = it.typography.table
        )
    }

    /**
     * Checkboxes take the plain text style, as `text` does, not the paragraph style.
     */
    internal val checkbox: @Composable (MarkdownComponentModel) -> Unit = {
        MarkdownCheckBox(
            content = it.content,
            node = it.node,
            style = it.typography.text
        )
    }
}
