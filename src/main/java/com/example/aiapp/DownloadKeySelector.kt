package com.example.aiapp

class DownloadKeySelector : (Download) -> Any {
    override fun invoke(d: Download): Any {
        // Lazy list keys must be unique; this depends on both key and run.
        return d.key + d.run
    }
}
