package com.example.aiapp

import androidx.compose.ui.graphics.Color

/** Colours used to render ANSI styling. */
data class AnsiPalette(
    /** Standard and bright colours, indices 0..15. */
    val colours: List<Color>,
    val foreground: Color,
    val background: Color,
)
