/*
 * Lists 22 languages and data formats as constants, in alphabetical order.
 */
package com.example.aiapp

enum class Language {
    C, COFFEESCRIPT, CPP, CSHARP, DART, FISH, GO, JAVA, JAVASCRIPT, JSON, KOTLIN, MARKDOWN,
    PERL, PHP, PYTHON, RON, RUBY, RUST, SHELL, SWIFT, TOML, TYPESCRIPT,
}
