package com.example.aiapp

import org.junit.Assert.assertEquals
import org.junit.Test

/** The scanning rules the file viewer and editor highlight with, per language. */
class HighlightRulesTest {
    /** Each span as its kind and the text it covers. */
    private fun tokens(code: String, language: Language) =
        spansOf(code, language).map { it.kind to code.substring(it.start, it.end) }

    @Test
    fun rustRawStringsLifetimesAndAttributes() {
        val found = tokens("#[derive(Debug)]\nfn f<'a>(s: &'a str) { r#\"say \"hi\"\"# }", Language.RUST)
        assertEquals(Kind.METADATA to "#[derive(Debug)]", found[0])
        // The lifetimes open no string: the only string is the raw one, inner quotes and all.
        assertEquals(listOf("r#\"say \"hi\"\"#"), found.filter { it.first == Kind.STRING }.map { it.second })
        assertEquals(listOf("fn"), found.filter { it.first == Kind.KEYWORD }.map { it.second })
    }

    @Test
    fun commentsNestWhereTheLanguageSaysAndShellCommentsStartAWord() {
        val kotlin = tokens("/* a /* b */ c */ @Test val x = 0x1f", Language.KOTLIN)
        assertEquals(Kind.COMMENT to "/* a /* b */ c */", kotlin[0])
        assertEquals(Kind.METADATA to "@Test", kotlin[1])
        assertEquals(Kind.LITERAL to "0x1f", kotlin.last())
        // C's comments do not nest: the first close ends it.
        assertEquals(Kind.COMMENT to "/* a /* b */", tokens("/* a /* b */ c */", Language.C)[0])
        val shell = tokens("echo a#b # note", Language.SHELL)
        assertEquals(listOf(Kind.COMMENT to "# note"), shell.filter { it.first == Kind.COMMENT })
    }

    @Test
    fun bracketAndHashLinesCountOnlyAtTheStartOfALine() {
        assertEquals(Kind.METADATA to "[tool]", tokens("[tool]\nx = [1]", Language.TOML)[0])
        assertEquals(0, tokens("x = [1]", Language.TOML).count { it.first == Kind.METADATA })
        assertEquals(listOf("#include <a.h>"),
            tokens("#include <a.h>\nint a = b # c;", Language.C).filter { it.first == Kind.METADATA }.map { it.second })
    }

    @Test
    fun fileLinesCutSpansAtLineBreaks() {
        val lines = FileLines.of("a /* one\n\ttwo */ b\n", Language.C)
        // The trailing newline ends the last line instead of opening an empty one.
        assertEquals(2, lines.size)
        // A tab counts eight columns.
        assertEquals(16, lines.columns)
        assertEquals(listOf("/* one", "\ttwo */"), (0 until lines.size).map { i ->
            val line = lines.line(i)
            line.spanStyles.single().let { line.text.substring(it.start, it.end) }
        })
    }
}
