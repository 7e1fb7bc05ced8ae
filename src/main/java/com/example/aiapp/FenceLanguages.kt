package com.example.aiapp

/** Info-string names and file extensions mapped to highlighter languages. */
private val FENCE_LANGUAGES = mapOf(
    "kotlin" to Language.KOTLIN, "kt" to Language.KOTLIN, "kts" to Language.KOTLIN,
    "rust" to Language.RUST, "rs" to Language.RUST,
    "sh" to Language.SHELL, "bash" to Language.SHELL, "shell" to Language.SHELL,
    "zsh" to Language.SHELL, "console" to Language.SHELL,
    "python" to Language.PYTHON, "py" to Language.PYTHON,
    "javascript" to Language.JAVASCRIPT, "js" to Language.JAVASCRIPT, "jsx" to Language.JAVASCRIPT,
    "typescript" to Language.TYPESCRIPT, "ts" to Language.TYPESCRIPT, "tsx" to Language.TYPESCRIPT,
    "java" to Language.JAVA, "c" to Language.C, "h" to Language.C,
    "cpp" to Language.CPP, "c++" to Language.CPP, "cc" to Language.CPP, "hpp" to Language.CPP,
    "csharp" to Language.CSHARP, "cs" to Language.CSHARP, "c#" to Language.CSHARP,
    "go" to Language.GO, "golang" to Language.GO, "swift" to Language.SWIFT,
    "dart" to Language.DART, "ruby" to Language.RUBY, "rb" to Language.RUBY,
    "php" to Language.PHP, "perl" to Language.PERL, "pl" to Language.PERL,
    "coffeescript" to Language.COFFEESCRIPT, "coffee" to Language.COFFEESCRIPT,
    "ron" to Language.RON, "toml" to Language.TOML, "fish" to Language.FISH,
    "json" to Language.JSON, "markdown" to Language.MARKDOWN, "md" to Language.MARKDOWN,
)

/**
 * Trimming and lowercasing let " Kotlin " match the "kotlin" key.
 */
fun fenceLanguage(name: String?): Language? =
    name?.trim()?.lowercase()?.let(FENCE_LANGUAGES::get)

/** Language from a filename's extension. */
fun fileLanguage(name: String): Language? {
    val dot = name.lastIndexOf('.')
    // A dot at index 0 or no dot gives null, so ".bashrc" has no language; "main.kt" looks up
    // "kt".
    return if (dot < 1) null else fenceLanguage(name.substring(dot + 1))
}
