/*
 * Pairs an optional image bitmap with a flag marking failure.
 */
package com.example.aiapp

import androidx.compose.ui.graphics.ImageBitmap

data class SessionBitmap(val bitmap: ImageBitmap?, val failed: Boolean)
