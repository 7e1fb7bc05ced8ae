/*
 * Calls the action once on the caller's coroutine; the lambda itself cannot suspend.
 */
package com.example.aiapp

suspend fun runSessionAction(action: () -> Unit) {
    action()
}
