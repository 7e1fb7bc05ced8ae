package com.example.aiapp

/** The stable key for a setup in the list: its id. */
internal class SetupIdSelector : (Setup) -> String {
    /**
     * Ids must be unique across the list, because lazy lists reject duplicate keys.
     */
    override fun invoke(setup: Setup): String = setup.id
}
