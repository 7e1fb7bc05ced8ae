package com.example.aiapp

/** The shapes of attribute or annotation a language has, as the scanner reads them. */
enum class Attributes {
    NONE,
    /** A `#` line at the start of a line: C's preprocessor. */
    HASH_LINE,
    /** `#[...]` and `#![...]`: Rust. */
    HASH_BRACKET,
    /** `@Name`: annotations and decorators. */
    AT_WORD,
    /** A `[...]` that opens a line: C# attributes, TOML tables. */
    LINE_BRACKET,
}

/** The highlight spans of [code] in [language], in order and never overlapping. */
fun spansOf(code: String, language: Language): List<Span> =
    if (language == Language.MARKDOWN) scanMarkdown(code) else scan(code, rulesOf(language))

private val C_COMMENT = BlockComment("/*", "*/", nests = false)
private val DOUBLE = Quote("\"", "\"", escapes = true)
private val SINGLE = Quote("'", "'", escapes = true)
private val BACKTICK = Quote("`", "`", escapes = true)
private val TRIPLE = Quote("\"\"\"", "\"\"\"", escapes = true)

private fun words(text: String) = text.split(' ').toSet()

private val C_WORDS = "auto break case char const continue default do double else enum extern float for goto if " +
    "inline int long register return short signed sizeof static struct switch typedef union unsigned void " +
    "volatile while NULL true false bool"

private fun rulesOf(language: Language): Rules = when (language) {
    Language.C -> Rules(words(C_WORDS), listOf("//"), blockComment = C_COMMENT,
        quotes = listOf(DOUBLE, SINGLE), attributes = Attributes.HASH_LINE)
    Language.CPP -> Rules(words("$C_WORDS class namespace template typename public private protected virtual " +
        "override new delete this using try catch throw nullptr constexpr auto noexcept operator friend"),
        listOf("//"), blockComment = C_COMMENT, quotes = listOf(DOUBLE, SINGLE), attributes = Attributes.HASH_LINE)
    Language.CSHARP -> Rules(words("abstract as base bool break case catch class const continue default do double " +
        "else enum false finally for foreach if in int interface internal is namespace new null object out override " +
        "private protected public readonly return sealed static string struct switch this throw true try using var " +
        "virtual void while async await"),
        listOf("//"), blockComment = C_COMMENT, quotes = listOf(DOUBLE, SINGLE), attributes = Attributes.LINE_BRACKET)
    Language.JAVA -> Rules(words("abstract boolean break case catch class const continue default do double else enum " +
        "extends final finally float for if implements import instanceof int interface long new null package private " +
        "protected public return static super switch this throw throws true false try var void while"),
        listOf("//"), blockComment = C_COMMENT, quotes = listOf(TRIPLE, DOUBLE, SINGLE), attributes = Attributes.AT_WORD)
    Language.KOTLIN -> Rules(words("as break class continue do else false for fun if in interface is null object " +
        "package return super this throw true try typealias val var when while by companion data enum import " +
        "internal open override private protected public sealed suspend lateinit inline"),
        listOf("//"), blockComment = BlockComment("/*", "*/", nests = true), quotes = listOf(TRIPLE, DOUBLE, SINGLE),
        attributes = Attributes.AT_WORD)
    Language.SWIFT -> Rules(words("class deinit enum extension func import init let protocol struct var break case " +
        "continue default do else for guard if in repeat return switch where while as catch false is nil self " +
        "super throw throws true try private public internal static"),
        listOf("//"), blockComment = BlockComment("/*", "*/", nests = true), quotes = listOf(TRIPLE, DOUBLE),
        attributes = Attributes.AT_WORD)
    Language.DART -> Rules(words("abstract as async await break case catch class const continue default do else enum " +
        "extends false final finally for if import in is new null return static super switch this throw true try " +
        "var void while late required"),
        listOf("//"), blockComment = C_COMMENT, quotes = listOf(DOUBLE, SINGLE), attributes = Attributes.AT_WORD)
    Language.GO -> Rules(words("break case chan const continue default defer else fallthrough for func go goto if " +
        "import interface map package range return select struct switch type var true false nil"),
        listOf("//"), blockComment = C_COMMENT, quotes = listOf(DOUBLE, SINGLE, Quote("`", "`", escapes = false)))
    Language.JAVASCRIPT, Language.TYPESCRIPT -> Rules(words("async await break case catch class const continue " +
        "default delete do else export extends false finally for function if import in instanceof let new null " +
        "return super switch this throw true try typeof undefined var void while yield of" +
        if (language == Language.TYPESCRIPT) " interface type enum implements private public readonly as" else ""),
        listOf("//"), blockComment = C_COMMENT, quotes = listOf(DOUBLE, SINGLE, BACKTICK), attributes = Attributes.AT_WORD)
    Language.COFFEESCRIPT -> Rules(words("and break by catch class continue else false finally for if in is isnt " +
        "loop new no not null of off on or return switch then this throw true try unless until when while yes"),
        listOf("#"), blockComment = BlockComment("###", "###", nests = false), quotes = listOf(DOUBLE, SINGLE))
    Language.PHP -> Rules(words("abstract and array as break case catch class const continue default do echo else " +
        "elseif extends false final for foreach function if implements new null or private protected public " +
        "return static switch this throw true try use while"),
        listOf("//", "#"), blockComment = C_COMMENT, quotes = listOf(DOUBLE, SINGLE))
    Language.PYTHON -> Rules(words("False None True and as assert async await break class continue def del elif " +
        "else except finally for from global if import in is lambda nonlocal not or pass raise return try while " +
        "with yield"),
        listOf("#"), quotes = listOf(TRIPLE, Quote("'''", "'''", escapes = true), DOUBLE, SINGLE),
        attributes = Attributes.AT_WORD)
    Language.RUBY -> Rules(words("alias and begin break case class def do else elsif end ensure false for if in " +
        "module next nil not or redo rescue retry return self super then true undef unless until when while yield"),
        listOf("#"), quotes = listOf(DOUBLE, SINGLE))
    Language.PERL -> Rules(words("my our local sub if elsif else unless while until for foreach last next redo " +
        "return use package require and or not"),
        listOf("#"), lineCommentsAtWordStart = true, quotes = listOf(DOUBLE, SINGLE))
    Language.SHELL, Language.FISH -> Rules(words("if then else elif fi for while until do done case esac in " +
        "function return local export set end begin switch and or not"),
        listOf("#"), lineCommentsAtWordStart = true, quotes = listOf(DOUBLE, Quote("'", "'", escapes = false)))
    Language.RUST -> Rules(words("as async await break const continue crate else enum extern false fn for if impl in " +
        "let loop match mod move mut pub ref return self Self static struct super trait true type unsafe use " +
        "where while dyn"),
        listOf("//"), blockComment = BlockComment("/*", "*/", nests = true), quotes = listOf(DOUBLE),
        attributes = Attributes.HASH_BRACKET, rawStrings = true, lifetimes = true)
    Language.RON -> Rules(words("true false Some None"), listOf("//"),
        blockComment = BlockComment("/*", "*/", nests = true), quotes = listOf(DOUBLE),
        attributes = Attributes.HASH_BRACKET, rawStrings = true, lifetimes = true)
    Language.TOML -> Rules(words("true false"), listOf("#"),
        quotes = listOf(TRIPLE, Quote("'''", "'''", escapes = false), DOUBLE, Quote("'", "'", escapes = false)),
        attributes = Attributes.LINE_BRACKET)
    Language.JSON -> Rules(words("true false null"), quotes = listOf(DOUBLE))
    // Markdown has its own scanner; see spansOf.
    Language.MARKDOWN -> Rules(emptySet())
}
