package com.example.aiapp

/**
 * Short display label for a model id: drops the `claude-` prefix and a
 * trailing eight-digit date. A null or blank id shows as [DEFAULT_MODEL].
 */
const val DEFAULT_MODEL = "default"

/**
 * Only a hyphen and exactly eight digits at the very end: `x-12345678` becomes `x`.
 */
private val DATED_SUFFIX = Regex("-\\d{8}$")

fun modelLabel(model: String?): String =
    model?.takeIf { it.isNotBlank() }?.removePrefix("claude-")?.replace(DATED_SUFFIX, "")
        ?: DEFAULT_MODEL
