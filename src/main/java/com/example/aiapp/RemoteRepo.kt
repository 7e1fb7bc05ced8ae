/*
 * Holds an id with download and like counts; equality compares all three fields.
 */
package com.example.aiapp

data class RemoteRepo(val id: String, val downloads: Long, val likes: Long)
