package com.example.aiapp

import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Warn once a quota window is this percent used; at or over the other it counts as over the limit. */
private const val WARNING_PERCENT = 75.0
/**
 * Keep this above WARNING_PERCENT. Otherwise the over-limit check in quotaColor catches every
 * value first and the warning band never shows.
 */
private const val OVER_LIMIT_PERCENT = 90.0

/**
 * The fixed Catppuccin Mocha scheme used for Material chrome. Roles not set
 * here keep the Material defaults.
 */
val aiAppColors = darkColorScheme(
    // Primaries render mauve.
    primary = Mocha.mauve,
    onPrimary = Mocha.crust,
    primaryContainer = Mocha.surface1,
    onPrimaryContainer = Mocha.mauve,
    secondary = Mocha.lavender,
    onSecondary = Mocha.crust,
    secondaryContainer = Mocha.surface1,
    onSecondaryContainer = Mocha.lavender,
    // Tertiary is a distinct rosewater.
    tertiary = Mocha.rosewater,
    onTertiary = Mocha.crust,
    // Canvas
    background = Mocha.base,
    onBackground = Mocha.text,
    surface = Mocha.base,
    onSurface = Mocha.text,
    surfaceVariant = Mocha.surface0,
    onSurfaceVariant = Mocha.subtext0,
    // Surface container tiers, lowest to highest.
    surfaceContainerLowest = Mocha.crust,
    surfaceContainerLow = Mocha.mantle,
    surfaceContainer = Mocha.base,
    surfaceContainerHigh = Mocha.surface0,
    surfaceContainerHighest = Mocha.surface0,
    inverseSurface = Mocha.text,
    inverseOnSurface = Mocha.base,
    inversePrimary = Mocha.mauve,
    outline = Mocha.overlay0,
    outlineVariant = Mocha.surface2,
    // Errors.
    error = Mocha.red,
    onError = Mocha.crust,
    errorContainer = Mocha.surface1,
    onErrorContainer = Mocha.red,
    scrim = Mocha.crust,
)

/**
 * Text-selection color derived from mauve: a tinted handle plus a
 * see-through fill so the selection never blocks out the text.
 */
val aiAppSelectionColors = TextSelectionColors(
    handleColor = Mocha.mauve,
    backgroundColor = Mocha.mauve.copy(alpha = 0.55f),
)

// Domain roles that are not direct Material slots, kept as named helpers for readability.
val runningColor: Color @Composable get() = Mocha.green
val commandColor: Color @Composable get() = Mocha.blue
val awaitingColor: Color @Composable get() = Mocha.peach
val clearedColor: Color @Composable get() = Mocha.red
val progressColor: Color @Composable get() = Mocha.blue
val rawSurface: Color @Composable get() = Mocha.crust

/**
 * Read from the active MaterialTheme instead of a fixed Mocha value. Under aiAppColors this
 * resolves to Mocha.red.
 */
val overLimitColor: Color @Composable get() = MaterialTheme.colorScheme.error
val warningColor: Color @Composable get() = Mocha.yellow

val sendColor: Color @Composable get() = Mocha.green
val stopColor: Color @Composable get() = Mocha.red
val pauseColor: Color @Composable get() = Mocha.peach
val startColor: Color @Composable get() = Mocha.green
val queueColor: Color @Composable get() = Mocha.blue
val linkColor: Color @Composable get() = Mocha.blue
val listMarkerColor: Color @Composable get() = Mocha.lavender
/**
 * Like overLimitColor, this follows the active scheme's error role rather than a fixed Mocha
 * color.
 */
val failedColor: Color @Composable get() = MaterialTheme.colorScheme.error

/** Color of a usage bar for the given percent used. */
@Composable
fun quotaColor(percent: Double): Color = when {
    // The checks run from highest to lowest threshold because any value at or over 90 also passes
    // the 75 check. Both bounds are inclusive: 90.0 is over the limit, 75.0 is a warning, and 74.9
    // is progress.
    percent >= OVER_LIMIT_PERCENT -> overLimitColor
    // NaN fails both comparisons, so it gets progressColor. Negative values get progressColor too.
    percent >= WARNING_PERCENT -> warningColor
    else -> progressColor
}

/** Catppuccin Mocha slots driving the code-block scheme. */
fun catppuccinSyntax() = SyntaxPalette(
    keyword = Mocha.mauve,
    string = Mocha.green,
    literal = Mocha.peach,
    comment = Mocha.overlay0,
    metadata = Mocha.yellow,
    punctuation = Mocha.subtext0,
    mark = Mocha.sky,
)

/** ANSI: normal = surface1 + red/green/yellow/blue/pink/teal/subtext1; bright = surface2 + the same six + subtext0. */
fun ansiPalette() = AnsiPalette(
    colours = listOf(
        Mocha.surface1, Mocha.red, Mocha.green, Mocha.yellow, Mocha.blue,
        Mocha.pink, Mocha.teal, Mocha.subtext1,
        Mocha.surface2, Mocha.red, Mocha.green, Mocha.yellow, Mocha.blue,
        Mocha.pink, Mocha.teal, Mocha.subtext0,
    ),
    foreground = Mocha.text,
    background = Mocha.crust,
)

/** Filled button colors with the given fill and crust content. */
@Composable
fun actionButtonColors(fill: Color): ButtonColors =
    ButtonDefaults.buttonColors(containerColor = fill, contentColor = Mocha.crust)
