/*
 * On each gesture's first down on a transcript row, records which row was touched and whether the
 * touch landed in its upper half.
 */
package com.example.aiapp

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class TouchSideHandler(private val lastTouch: LastTouch, private val row: TranscriptRow) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture { 
            // The Initial pass with requireUnconsumed false lets the row see the down before its
            // children, even one that is already consumed.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            lastTouch.key = row.key
            // Whether the touch landed in the upper half of the row.
            lastTouch.high = down.position.y < size.height / 2f
        }
    }
}
