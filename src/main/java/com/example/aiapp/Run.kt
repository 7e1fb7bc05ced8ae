package com.example.aiapp

import androidx.compose.ui.text.SpanStyle

/** A piece of text and the style it is drawn with. */
class Run(val text: String, val style: SpanStyle?)
