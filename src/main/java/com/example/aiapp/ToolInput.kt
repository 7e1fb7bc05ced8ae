package com.example.aiapp

/**
 * The fields pulled out of one tool-call's raw input. [rest] holds the
 * leftover entries to show verbatim.
 */
data class ToolInput(
    val subject: String?,
    val language: Language?,
    val description: String?,
    val timeout: String?,
    val rest: List<String>,
) {
    /** The header label: the description if present, else the raw subject. */
    val title: String? get() = description ?: subject
}
