package com.example.aiapp

import com.example.wgapplink.ServerSettings

// Listens to the importable-session events of one setup and hands each
// parsed change to the caller.
class ImportableStream(private val settings: ServerSettings, private val setup: String) {
    private val stream = Sse(settings)

    fun run(onOpen: () -> Unit, onChange: (ImportableChange) -> Unit) {
        // The event name is ignored; empty data or data parsed to null never reaches onChange.
        stream.run("/setups/$setup/importable/events", onOpen) { _, data ->
            if (data.isNotEmpty()) parseImportableChange(data)?.let(onChange)
        }
    }

    // Hands over the setup's whole rows, as the server lists them, when the stream opens and after
    // each change it reports.
    fun watchChanges(onRows: (List<Importable>) -> Unit) {
        run({ onRows(fetchImportable(settings, setup)) }) { onRows(fetchImportable(settings, setup)) }
    }

    fun close() {
        stream.close()
    }
}
