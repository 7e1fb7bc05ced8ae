/*
 * Holds a fixed colour palette as Compose Color values, exposed by name on one singleton object
 * and never reassigned.
 */
package com.example.aiapp

import androidx.compose.ui.graphics.Color

/**
 * Catppuccin Mocha palette.
 */
internal object Mocha {
    /**
     * Each literal is an ARGB Long whose leading FF byte is the alpha channel, so every colour
     * here is fully opaque.
     */
    val rosewater = Color(0xFFF5E0DC)
    val mauve     = Color(0xFFCBA6F7)
    val red       = Color(0xFFF38BA8)
    val peach     = Color(0xFFFAB387)
    val yellow    = Color(0xFFF9E2AF)
    val green     = Color(0xFFA6E3A1)
    val teal      = Color(0xFF94E2D5)
    val sky       = Color(0xFF89DCEB)
    val blue      = Color(0xFF89B4FA)
    val lavender  = Color(0xFFB4BEFE)
    val pink      = Color(0xFFF5C2E7)
    val text      = Color(0xFFCDD6F4)
    val subtext1  = Color(0xFFBAC2DE)
    val subtext0  = Color(0xFFA6ADC8)
    val overlay0  = Color(0xFF6C7086)
    val surface2  = Color(0xFF585B70)
    val surface1  = Color(0xFF45475A)
    val surface0  = Color(0xFF313244)
    val base      = Color(0xFF1E1E2E)
    val mantle    = Color(0xFF181825)
    val crust     = Color(0xFF11111B)
}
