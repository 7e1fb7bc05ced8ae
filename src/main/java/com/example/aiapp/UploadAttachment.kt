/*
 * Hands the Uri to uploadPicked with the session id and the session's maxImageEdge, returning
 * uploadPicked's string result.
 */
package com.example.aiapp

import android.content.Context
import android.net.Uri
import com.example.wgapplink.ServerSettings

suspend fun uploadAttachment(context: Context, settings: ServerSettings, summary: SessionSummary, uri: Uri): String =
    uploadPicked(context, settings, summary.id, uri, summary.maxImageEdge)
