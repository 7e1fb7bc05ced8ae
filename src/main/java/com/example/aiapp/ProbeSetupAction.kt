package com.example.aiapp

import com.example.wgapplink.ServerSettings

/** Probes the setup over [ssh] and returns the providers found. */
fun probeSetupAction(settings: ServerSettings, ssh: SshDetails): List<Provider> {
    // Runs on the caller's thread: unlike rename and delete, there is no dispatcher switch here.
    return probeSetup(settings, ssh)
}
