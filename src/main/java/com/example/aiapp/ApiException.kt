/*
 * Exception that carries an optional status code alongside its message.
 */
package com.example.aiapp

class ApiException(
    message: String,
    val status: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
