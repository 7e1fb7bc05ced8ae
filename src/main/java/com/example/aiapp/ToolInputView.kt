/*
 * Turns a tool call's JSON input into a ToolInput and draws it as monospace rows. parseToolInput
 * picks a per-tool subject, a description and a timeout, then lists every other key as a sorted
 * "key: value" row. Input that is not a JSON object becomes one raw row. ToolInputView parses once
 * per tool and input pair and shows the highlighted subject above those rows.
 */
package com.example.aiapp

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import org.json.JSONException
import org.json.JSONObject

/**
 * Maps a tool name to the JSON key holding its main subject and to the language for highlighting
 * it; only Bash has a language.
 */
private val SUBJECTS = mapOf<String, Pair<String, Language?>>(
    "Bash" to ("command" to Language.SHELL),
    "Read" to ("file_path" to null),
    "Write" to ("file_path" to null),
    "Edit" to ("file_path" to null),
    "Glob" to ("pattern" to null),
    "Grep" to ("pattern" to null),
    "WebFetch" to ("url" to null),
)

private val DESCRIPTIONS = listOf("description", "prompt")

fun parseToolInput(tool: String, input: String): ToolInput =
    try {
        val json = JSONObject(input)
        val (subjectKey, language) = SUBJECTS[tool] ?: (null to null)
        // org.json's optString gives an empty string for a missing key, so ifBlank turns missing
        // and blank values alike into null.
        val subject = subjectKey?.let(json::optString)?.ifBlank { null }
        // The first non-blank of description, then prompt, is used.
        val description =
            DESCRIPTIONS
                .firstNotNullOfOrNull { key -> json.optString(key)?.ifBlank { null } }
        val limit =
            json.optString("timeout")?.ifBlank { null }?.let { millis ->
                formatMillisText(millis)
            }
        // A key leaves rest only when its value was taken; e.g. Bash input {"command":"ls","x":1}
        // gives subject ls and rest ["x: 1"].
        ToolInput(
            subject = subject,
            language = language,
            description = description,
            timeout = limit,
            rest = json.keys()
                .asSequence()
                .filterNot { it == subjectKey && subject != null }
                .filterNot { it in DESCRIPTIONS && description != null }
                .filterNot { it == "timeout" && limit != null }
                .sorted()
                .map { key -> "$key: ${json.get(key)}" }
                .toList(),
        )
    } catch (_: JSONException) {
        // Input that fails to parse is shown whole as one row, or not at all when blank.
        ToolInput(
            subject = null,
            language = null,
            description = null,
            timeout = null,
            rest = listOfNotNull(input.ifBlank { null }),
        )
    }

@Composable
fun ToolInputView(
    tool: String,
    input: String,
    modifier: Modifier = Modifier,
) {
    val toolInput = remember(tool, input) { parseToolInput(tool, input) }
    // Description and timeout are not drawn here, so input holding only those shows nothing.
    if (toolInput.subject == null && toolInput.rest.isEmpty()) return
    RawBlock(modifier) {
        toolInput.subject?.let { subject ->
            Text(
                remember(subject, toolInput.language) {
                    highlight(subject, toolInput.language)
                },
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
            )
        }
        toolInput.rest.forEach { row ->
            Text(
                row,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}
