package com.example.aiapp

import android.net.Uri

/** A pending share: the URIs and text another app sent. [serial] distinguishes
 *  successive shares of the same content. */
data class ShareRequest(val uris: List<Uri>, val text: String?, val serial: Int)
