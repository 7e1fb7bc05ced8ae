/*
 * Loads and saves server settings, and parses enrollment URIs into settings, by delegating every
 * call to one shared ServerStore built with two fixed name strings.
 */
package com.example.aiapp

import android.content.Context
import android.net.Uri

import com.example.wgapplink.ServerSettings
import com.example.wgapplink.ServerStore

private val store = ServerStore("aiapp", "aiapp-token-key")

fun loadServerSettings(context: Context): ServerSettings? = store.load(context)

fun saveServerSettings(context: Context, settings: ServerSettings) {
    store.save(context, settings)
}

fun parseEnrollmentUri(uri: Uri): ServerSettings? = store.parseEnrollmentUri(uri)
