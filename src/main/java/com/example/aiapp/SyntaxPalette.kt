/*
 * Holds one Compose color per syntax kind, and of returns the color for a given Kind.
 */
package com.example.aiapp

import androidx.compose.ui.graphics.Color

/** One color per [Kind]. */
data class SyntaxPalette(
    val keyword: Color,
    val string: Color,
    val literal: Color,
    val comment: Color,
    val metadata: Color,
    val punctuation: Color,
    val mark: Color,
) {
    /** Color for [kind]. */
    fun of(kind: Kind): Color = when (kind) {
        // With no else branch, this when expression must cover every Kind, so a new Kind needs its
        // own field and branch here.
        Kind.KEYWORD -> keyword
        Kind.STRING -> string
        Kind.LITERAL -> literal
        Kind.COMMENT -> comment
        Kind.METADATA -> metadata
        Kind.PUNCTUATION -> punctuation
        Kind.MARK -> mark
    }
}
