package com.example.aiapp

import androidx.compose.ui.unit.Dp

/**
 * One entry of the flat list the transcript's LazyColumn renders: an assistant piece, a remembered
 * fact, a peer-note piece or header, a user chunk, or a whole row.
 */
sealed class TranscriptUnit {
    /** Bookkeeping to order by: which turn this came from, and its sub-position within that turn. */
    abstract val seq: Long
    abstract val ordinal: Int
    /** Vertical breathing room above this unit. */
    abstract val gap: Dp
    /** Stable LazyColumn key. */
    abstract val key: Any

    /** A row rendered as a whole, through its [TranscriptRow]. */
    data class Whole(val row: TranscriptRow, override val gap: Dp) : TranscriptUnit() {
        /**
         * A whole row takes its row's starting seq, so it orders with the turn where it begins.
         */
        override val seq: Long get() = row.startSeq
        /**
         * A whole row is a single unit, so only sub-position 0 is used.
         */
        override val ordinal: Int get() = 0
        /**
         * Block, PeerBlock, UserChunk and Memory keys each start with a different letter, so units
         * of different kinds with the same seq and ordinal never clash as LazyColumn keys. A whole
         * row reuses its row's own key instead.
         */
        override val key: Any get() = row.key
    }

    /** One piece of an assistant message. */
    data class Block(
        override val seq: Long,
        override val ordinal: Int,
        val text: String,
        val piece: Piece,
        override val gap: Dp,
    ) : TranscriptUnit() { override val key: Any get() = "b$seq:$ordinal" }

    /** One piece of a peer note. */
    data class PeerBlock(
        override val seq: Long,
        override val ordinal: Int,
        val text: String,
        val piece: Piece,
        val last: Boolean,
        val spacing: Dp,
        override val gap: Dp,
        /** The peer note's identity, used to key this piece. */
        val note: Any,
    ) : TranscriptUnit() { override val key: Any get() = "p$note:$ordinal" }

    /** The header that opens a peer-note group. */
    data class PeerHead(
        override val seq: Long,
        val item: TranscriptItem.PeerNote,
        val open: Boolean,
        override val gap: Dp,
    ) : TranscriptUnit() {
        override val ordinal: Int get() = 0
        /**
         * The header is keyed by the peer note item itself, while the note's pieces are keyed by
         * "p", the note and the ordinal.
         */
        override val key: Any get() = item.key
    }

    /** One chunk of a user turn. Every chunk carries the turn's [attachments]. */
    data class UserChunk(
        override val seq: Long,
        override val ordinal: Int,
        val text: String,
        val first: Boolean,
        val last: Boolean,
        /** The turn's attachments. */
        val attachments: List<String>,
        override val gap: Dp,
    ) : TranscriptUnit() { override val key: Any get() = "u$seq:$ordinal" }

    /** A remembered fact. */
    data class Memory(
        override val seq: Long,
        override val ordinal: Int,
        val part: MessagePart.Remembered,
        override val gap: Dp,
    ) : TranscriptUnit() { override val key: Any get() = "m$seq:$ordinal" }
}
