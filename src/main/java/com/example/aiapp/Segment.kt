package com.example.aiapp

import com.mikepenz.markdown.model.State

/**
 * One contiguous run of markdown source with its own parsed AST.
 */
class Segment(
    val text: String,
    /** Offset of [text] within the markdown this part was split from. */
    val start: Int,
    val parse: State,
    val pieces: List<Piece>,
    /** Whether this segment carries on the list that the previous segment ends with. */
    val continues: Boolean = false,
)
