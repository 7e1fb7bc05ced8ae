/*
 * Splits source text into token spans for highlighting. Markdown goes to its own scanner; every
 * other language goes to scan with a Rules value built by rulesOf. Each Rules value combines a
 * keyword set, line-comment markers, an optional block comment, the quote kinds, an attribute
 * shape and a few flags, and the shared quote and comment values are reused across languages.
 * rulesOf builds a new Rules value, keyword sets included, on every spansOf call.
 */
package com.example.aiapp

/** The token spans of [code] in [language]: markdown has its own scanner, the rest follow their [Rules]. */
fun spansOf(code: String, language: Language): List<Span> =
    if (language == Language.MARKDOWN) scanMarkdown(code) else scan(code, rulesOf(language))

/**
 * Keywords are separated by single spaces, and duplicates collapse in the set.
 */
private fun words(text: String): Set<String> = text.split(' ').toSet()

/**
 * Shared quote kinds whose strings take escapes; the raw and literal forms appear in the branches
 * that use them.
 */
private val DOUBLE = Quote("\"", "\"", escapes = true)
private val SINGLE = Quote("'", "'", escapes = true)
private val BACKTICK = Quote("`", "`", escapes = true)
/**
 * Does not nest by default; Kotlin, Swift, Rust and RON use a nesting copy.
 */
private val C_BLOCK = BlockComment("/*", "*/", nests = false)

/**
 * C and C++ extend this list by appending text that starts with a space, so the last word here
 * stays separate from the first one added.
 */
private val C_WORDS = "auto break case char const continue default do double else enum extern float for goto if " +
    "inline int long register return short signed sizeof static struct switch typedef union unsigned void volatile while"

/**
 * The when is an expression with no else branch, so every Language value needs a branch here.
 */
private fun rulesOf(language: Language): Rules = when (language) {
    // C adds its literal words to the shared list, and its # lines are read as HASH_LINE.
    Language.C -> Rules(words(C_WORDS + " NULL true false bool"), listOf("//"), blockComment = C_BLOCK,
        quotes = listOf(DOUBLE, SINGLE), attributes = Attributes.HASH_LINE)
    // Words shared with C_WORDS, such as auto, appear once in the resulting set.
    Language.CPP -> Rules(words(C_WORDS + " class namespace template typename public private protected virtual " +
        "override new delete this using nullptr true false bool auto constexpr noexcept try catch throw operator"),
        listOf("//"), blockComment = C_BLOCK, quotes = listOf(DOUBLE, SINGLE), attributes = Attributes.HASH_LINE)
    // The @" form takes no escapes, unlike DOUBLE; C#'s [..] lines are read as LINE_BRACKET.
    Language.CSHARP -> Rules(words("abstract as async await base bool break case catch class const continue " +
        "default delegate do double else enum event false finally float for foreach get if in int interface " +
        "internal is long namespace new null object out override private protected public readonly ref return " +
        "sealed set static string struct switch this throw true try using var virtual void while"),
        listOf("//"), blockComment = C_BLOCK, quotes = listOf(Quote("@\"", "\"", escapes = false), DOUBLE, SINGLE),
        attributes = Attributes.LINE_BRACKET)
    // Text blocks in triple quotes take escapes and come ahead of DOUBLE in the list.
    Language.JAVA -> Rules(words("abstract boolean break byte case catch char class continue default do double " +
        "else enum extends final finally float for if implements import instanceof int interface long new null " +
        "package private protected public return short static super switch this throw throws true false try var " +
        "void while"), listOf("//"), blockComment = C_BLOCK, quotes = listOf(Quote("\"\"\"", "\"\"\"", escapes = true),
        DOUBLE, SINGLE), attributes = Attributes.AT_WORD)
    // Kotlin's triple-quoted strings take no escapes, and its block comments nest.
    Language.KOTLIN -> Rules(words("as break class companion continue data do else enum false for fun if import " +
        "in interface internal is null object override package private protected public return sealed super " +
        "this throw true try typealias val var when while suspend inline lateinit"), listOf("//"),
        blockComment = C_BLOCK.copy(nests = true), quotes = listOf(Quote("\"\"\"", "\"\"\"", escapes = false),
        DOUBLE, SINGLE), attributes = Attributes.AT_WORD)
    // Swift has no single-quoted strings, and its block comments nest.
    Language.SWIFT -> Rules(words("as break case catch class continue default defer do else enum extension " +
        "false for func guard if import in init let nil protocol return self static struct switch throw throws " +
        "true try var where while"), listOf("//"), blockComment = C_BLOCK.copy(nests = true),
        quotes = listOf(Quote("\"\"\"", "\"\"\"", escapes = true), DOUBLE), attributes = Attributes.AT_WORD)
    Language.DART -> Rules(words("abstract async await break case catch class const continue default do else " +
        "enum extends false final finally for if import in is late new null return static super switch this " +
        "throw true try var void while"), listOf("//"), blockComment = C_BLOCK,
        quotes = listOf(Quote("\"\"\"", "\"\"\"", escapes = true), DOUBLE, SINGLE), attributes = Attributes.AT_WORD)
    // Go passes no attributes; its backtick strings take no escapes, unlike the shared BACKTICK.
    Language.GO -> Rules(words("break case chan const continue default defer else fallthrough for func go goto " +
        "if import interface map package range return select struct switch type var nil true false"),
        listOf("//"), blockComment = C_BLOCK, quotes = listOf(DOUBLE, SINGLE, Quote("`", "`", escapes = false)))
    // Only DOUBLE is listed; rawStrings is set here and for RON, and lifetimes only here.
    Language.RUST -> Rules(words("as async await break const continue crate else enum extern false fn for if impl " +
        "in let loop match mod move mut pub ref return self Self static struct super trait true type unsafe use " +
        "where while dyn"), listOf("//"), blockComment = C_BLOCK.copy(nests = true), quotes = listOf(DOUBLE),
        attributes = Attributes.HASH_BRACKET, rawStrings = true, lifetimes = true)
    // The TypeScript words start with a space, so yield and interface stay two words instead of
    // becoming yieldinterface.
    Language.JAVASCRIPT, Language.TYPESCRIPT -> Rules(words("async await break case catch class const continue " +
        "default delete do else export extends false finally for function if import in instanceof let new null " +
        "return super switch this throw true try typeof undefined var void while yield" +
        if (language == Language.TYPESCRIPT) " interface type enum implements private public readonly" else ""),
        listOf("//"), blockComment = C_BLOCK, quotes = listOf(DOUBLE, SINGLE, BACKTICK), attributes = Attributes.AT_WORD)
    // PHP is the only language here with two line-comment markers, // and #.
    Language.PHP -> Rules(words("abstract array as break case catch class const continue default do echo else " +
        "elseif extends false final for foreach function if implements interface namespace new null private " +
        "protected public return static switch this throw true try use while"), listOf("//", "#"),
        blockComment = C_BLOCK, quotes = listOf(DOUBLE, SINGLE))
    // Python's triple quotes of both kinds come ahead of the single-character quotes; there is no
    // block comment.
    Language.PYTHON -> Rules(words("and as assert async await break class continue def del elif else except False " +
        "finally for from global if import in is lambda None nonlocal not or pass raise return True try while " +
        "with yield"), listOf("#"), quotes = listOf(Quote("\"\"\"", "\"\"\"", escapes = true),
        Quote("'''", "'''", escapes = true), DOUBLE, SINGLE), attributes = Attributes.AT_WORD)
    Language.RUBY -> Rules(words("alias and begin break case class def defined? do else elsif end ensure false for " +
        "if in module next nil not or redo rescue retry return self super then true undef unless until when " +
        "while yield"), listOf("#"), quotes = listOf(DOUBLE, SINGLE))
    Language.PERL -> Rules(words("my our local sub if elsif else unless while until for foreach return use " +
        "package last next redo and or not"), listOf("#"), quotes = listOf(DOUBLE, SINGLE))
    // The ### block comment opens and closes with the same marker and does not nest.
    Language.COFFEESCRIPT -> Rules(words("and break by catch class continue else false for if in is isnt loop new " +
        "no not null of off on or return then this throw true try unless until when while yes"), listOf("#"),
        blockComment = BlockComment("###", "###", nests = false), quotes = listOf(DOUBLE, SINGLE))
    // Shell and fish share one set of rules: # starts a comment only at the start of a word, and
    // single-quoted strings take no escapes.
    Language.SHELL, Language.FISH -> Rules(words("if then else elif fi for while until do done case esac in " +
        "function return export local set end begin switch and or not"), listOf("#"),
        lineCommentsAtWordStart = true, quotes = listOf(DOUBLE, Quote("'", "'", escapes = false)))
    // Only keywords and double-quoted strings are given.
    Language.JSON -> Rules(words("true false null"), quotes = listOf(DOUBLE))
    // TOML's [table] lines are read as LINE_BRACKET, and its single-quoted strings take no
    // escapes.
    Language.TOML -> Rules(words("true false"), listOf("#"), quotes = listOf(Quote("\"\"\"", "\"\"\"", escapes = true),
        DOUBLE, Quote("'", "'", escapes = false)), attributes = Attributes.LINE_BRACKET)
    // RON shares Rust's nesting comments, HASH_BRACKET attributes and raw strings.
    Language.RON -> Rules(words("true false Some None"), listOf("//"), blockComment = C_BLOCK.copy(nests = true),
        quotes = listOf(DOUBLE), attributes = Attributes.HASH_BRACKET, rawStrings = true)
    Language.MARKDOWN -> Rules(emptySet())
}
