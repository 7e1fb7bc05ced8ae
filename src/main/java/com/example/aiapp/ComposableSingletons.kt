package com.example.aiapp

import androidx.compose.runtime.Composable
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.elements.listDepth
import com.mikepenz.markdown.m3.elements.MarkdownCheckBox

/**
 * Shared composable renderers for markdown elements: text, paragraphs, headings,
 * lists, tables and checkboxes.
 */
object ComposableSingletonsMarkdown {

    /**
     * Shares LinkedText with `lambda$647661534`; only the typography style differs.
     */
    internal val `lambda$1914280814`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedText(
            model = it,
            style = it.typography.text
        )
    }

    internal val `lambda$-1812715406`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h1
        )
    }

    internal val `lambda$476761011`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h2
        )
    }

    internal val `lambda$-1528729868`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h3
        )
    }

    internal val `lambda$760746549`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h4
        )
    }

    internal val `lambda$-1244744330`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h5
        )
    }

    internal val `lambda$1044732087`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h6
        )
    }

    /**
     * Same body and h1 style as `lambda$-1812715406`, but a separate value, so any change to the
     * h1 heading rendering has to be made in both.
     */
    internal val `lambda$-1925800421`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h1
        )
    }

    /**
     * Duplicates `lambda$476761011` with the h2 style; keep the two in step.
     */
    internal val `lambda$363675996`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedHeading(
            model = it,
            style = it.typography.h2
        )
    }

    internal val `lambda$647661534`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedText(
            model = it,
            style = it.typography.paragraph
        )
    }

    /**
     * Depth is read from the component with listDepth, so a nested list gets its level without
     * a caller passing it in.
     */
    internal val `lambda$-1357829345`: @Composable (MarkdownComponentModel) -> Unit = {
        MarkdownList(
            content = it.content,
            list = it.node,
            depth = it.listDepth
        )
    }

    /**
     * Identical to `lambda$-1357829345`; changes to list rendering belong in both.
     */
    internal val `lambda$931647072`: @Composable (MarkdownComponentModel) -> Unit = {
        MarkdownList(
            content = it.content,
            list = it.node,
            depth = it.listDepth
        )
    }

    internal val `lambda$1499618148`: @Composable (MarkdownComponentModel) -> Unit = {
        LinkedTable(
            text = it.content,
            node = it.node,
            style = it.typography.table
        )
    }

    /**
     * Checkboxes take the plain text style, as `lambda$1914280814` does, not the paragraph style.
     */
    internal val `lambda$328491770`: @Composable (MarkdownComponentModel) -> Unit = {
        MarkdownCheckBox(
            content = it.content,
            node = it.node,
            style = it.typography.text
        )
    }
}
