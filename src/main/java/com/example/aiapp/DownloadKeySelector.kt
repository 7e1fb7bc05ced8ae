package com.example.aiapp

class DownloadKeySelector : (Download) -> Any {
    override fun invoke(download: Download): Any {
        // Lazy list keys must be unique; this depends on both key and run, kept apart so that
        // "a1" with run 23 and "a12" with run 3 stay two keys.
        return download.key to download.run
    }
}
