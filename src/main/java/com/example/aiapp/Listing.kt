package com.example.aiapp

/** One directory of a setup, as [fetchDir] reads it. */
data class Listing(val path: String, val entries: List<DirEntry>)
