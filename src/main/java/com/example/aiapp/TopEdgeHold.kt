/*
 * Holds one mutable key of any type, null until set.
 */
package com.example.aiapp

class TopEdgeHold {
    var key: Any? = null
}
