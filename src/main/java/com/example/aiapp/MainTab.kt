package com.example.aiapp

/** The main tabs, each with its label. */
enum class MainTab(val label: String) {
    /**
     * Declaration order sets each tab's ordinal and its position in entries.
     */
    Sessions("Sessions"),
    Import("Import"),
    Models("Models"),
    Setups("Setups"),
}
