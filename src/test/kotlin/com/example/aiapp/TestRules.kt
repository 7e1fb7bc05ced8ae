package com.example.aiapp

import org.junit.rules.ExternalResource
import stubs.keystore.AndroidKeyStoreStub

/** Registers the AndroidKeyStore stand-in before the activity starts. */
class KeyStoreRule : ExternalResource() {
    override fun before() = AndroidKeyStoreStub.install()
}
