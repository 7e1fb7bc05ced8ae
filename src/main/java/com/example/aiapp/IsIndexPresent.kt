/*
 * Reports whether an index was supplied; only a null index counts as absent.
 */
package com.example.aiapp

suspend fun isIndexPresent(index: Int?): Boolean = index != null
