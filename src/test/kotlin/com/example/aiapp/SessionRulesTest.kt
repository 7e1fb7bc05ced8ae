package com.example.aiapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the composer and its controls rest on: command suggestions, question drafts, the model switch warning. */
class SessionRulesTest {
    @Test
    fun commandsAreSuggestedWhileASlashWordIsTyped() {
        assertEquals(listOf("/compact", "/clear", "/rename"), suggestedCommands("/").map { it.name })
        assertEquals(listOf("/compact", "/clear"), suggestedCommands("/c").map { it.name })
        assertEquals(listOf("/rename"), suggestedCommands("/re").map { it.name })
        // Not a command, a finished one with its argument begun, or no match at all.
        assertEquals(emptyList<SessionCommand>(), suggestedCommands("hello /c"))
        assertEquals(emptyList<SessionCommand>(), suggestedCommands("/rename "))
        assertEquals(emptyList<SessionCommand>(), suggestedCommands("/x"))
        // Picking one types it, with a space where it takes an argument.
        assertEquals(listOf("/compact", "/clear", "/rename "), SESSION_COMMANDS.map { it.typed() })
    }

    @Test
    fun aDraftAnswersWithItsFreeTextOrItsPicksInTheOptionsOrder() {
        val options = listOf("red", "green", "blue").map { QuestionOption(it, null, null) }
        assertFalse(Draft().settled)
        assertFalse(Draft(other = "  ").settled)
        assertEquals(listOf("red", "blue"), Draft(picked = setOf("blue", "red")).answers(options))
        // Free text wins over picks, trimmed; blank free text leaves the picks.
        assertEquals(listOf("purple"), Draft(setOf("red"), " purple ").answers(options))
        assertEquals(listOf("green"), Draft(setOf("green"), " ").answers(options))
        assertTrue(Draft(other = "purple").settled)
    }

    @Test
    fun aModelSwitchWarnsOnlyWhereContextWouldBeLost() {
        val said = listOf(TranscriptItem.UserMsg(1, "hi"), TranscriptItem.AssistantMsg(2, "hello"))
        val cleared = said + TranscriptItem.ClearedNote(3)
        assertFalse(worthWarningAbout("exited", 5_000, said))
        assertTrue(worthWarningAbout("awaitingInput", 5_000, emptyList()))
        assertFalse(worthWarningAbout("awaitingInput", 0, said))
        // With no context size known, the transcript since the last clear decides.
        assertTrue(worthWarningAbout("idle", null, said))
        assertFalse(worthWarningAbout("idle", null, cleared))
        assertTrue(worthWarningAbout("idle", null, cleared + TranscriptItem.UserMsg(4, "again")))
    }
}
