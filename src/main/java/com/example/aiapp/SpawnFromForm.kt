/*
 * Turns the new-session form's state into one spawnSession call, trimming the text fields and
 * sending only the fields that apply to the chosen provider kind.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings

fun spawnFromForm(
    settings: ServerSettings,
    setup: Setup,
    chosen: Provider,
    isLlama: Boolean,
    title: MutableState<String>,
    modelKey: MutableState<String>,
    model: MutableState<String>,
    isClaude: Boolean,
    cwd: MutableState<String>,
    permissionMode: MutableState<String>,
    contextSize: MutableState<String>,
    temperature: MutableState<String>,
): SessionSummary {
    // Llama sends modelKey untrimmed, Claude sends the trimmed model text, and any other provider
    // sends null.
    val modelField = if (isLlama) modelKey.value
        else model.value.trim().takeIf { isClaude }
    val options = buildMap {
        if (isLlama) {
            // Blank entries are left out, so non-Llama sessions get an empty map; for example, "
            // 4096 " is sent as "4096".
            contextSize.value.trim().takeIf { it.isNotEmpty() }?.let { put("contextSize", it) }
            temperature.value.trim().takeIf { it.isNotEmpty() }?.let { put("temperature", it) }
        }
    }
    return spawnSession(
        settings,
        setup.id,
        chosen.name,
        title.value.trim(),
        modelField,
        cwd.value.trim().takeIf { isClaude },
        permissionMode.value.takeIf { isClaude },
        options,
    )
}
