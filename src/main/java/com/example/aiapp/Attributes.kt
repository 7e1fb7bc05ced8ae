package com.example.aiapp

/** The shapes of attributes or annotations a language has, as [Scanner] reads them. */
enum class Attributes {
    /** None. */
    NONE,
    /** A `#` line at the start of a line, as C's preprocessor lines. */
    HASH_LINE,
    /** `#[...]` or `#![...]`, as Rust's attributes. */
    HASH_BRACKET,
    /** `@Name`, as Java's and Kotlin's annotations. */
    AT_WORD,
    /** A bracketed line, as C#'s attributes and TOML's tables. */
    LINE_BRACKET,
}
