/*
 * Passes a tapped image path to openImage with the shared full-image state.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState

class OpenImageB(private val fullImage: MutableState<String?>) : (String) -> Unit { override fun invoke(path: String) {
    openImage(fullImage, path)
} }
