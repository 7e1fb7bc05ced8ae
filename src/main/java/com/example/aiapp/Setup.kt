/*
 * Immutable record of a named setup, its optional address and providers.
 */
package com.example.aiapp

data class Setup(
    val id: String,
    val name: String,
    val address: String?,
    val providers: List<Provider>,
)
