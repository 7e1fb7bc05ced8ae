/*
 * Holds an option's label plus a description and a preview, either of which may be null.
 */
package com.example.aiapp

data class QuestionOption(val label: String, val description: String?, val preview: String?)
