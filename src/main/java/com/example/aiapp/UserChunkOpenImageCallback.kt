/*
 * Binds the shared fullImage state into a callable that hands each path to openImage.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState

class UserChunkOpenImageCallback(private val fullImage: MutableState<String?>) : (String) -> Unit { override fun invoke(path: String) = openImage(fullImage, path) }
