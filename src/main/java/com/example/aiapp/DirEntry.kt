/*
 * Holds one directory listing entry; it counts as a directory only when kind is exactly
 * "directory".
 */
package com.example.aiapp

data class DirEntry(val name: String, val kind: String, val size: Long, val modified: Long, val link: Boolean) {
    val isDirectory: Boolean get() = kind == "directory"
}
