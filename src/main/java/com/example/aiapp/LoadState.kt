package com.example.aiapp

/**
 * Loading, failed or loaded state of a value.
 */
sealed class LoadState<out T> {
    data object Loading : LoadState<Nothing>()
    data class Error(val message: String) : LoadState<Nothing>()
    data class Loaded<T>(val value: T) : LoadState<T>()

    companion object {
        /**
         * A null exception message falls back to a fixed text.
         */
        fun failed(e: ApiException) = Error(e.message ?: "Unknown error")
    }
}
