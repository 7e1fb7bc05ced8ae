package com.example.aiapp

/**
 * Where the last touch on the transcript landed: the key of its row, and whether it was in the
 * row's upper half. Written by [TouchSideHandler] before the row handles the touch.
 */
class LastTouch {
    var key: Any? = null
    var high: Boolean = false
}
