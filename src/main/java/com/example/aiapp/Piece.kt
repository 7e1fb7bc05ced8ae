package com.example.aiapp

// One unit of work. [item] is -1 for a whole-block piece, otherwise an item
// index within [block].
data class Piece(val block: Int, val item: Int = WHOLE_BLOCK) {
    /**
     * Matches the default of [item]; compare against this rather than a literal -1.
     */
    companion object { const val WHOLE_BLOCK = -1 }
}
