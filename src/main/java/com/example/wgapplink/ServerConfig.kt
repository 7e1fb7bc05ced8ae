package com.example.wgapplink

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * GCM authentication tag length in bits; 128 is the largest size GCM allows.
 */
private const val GCM_TAG_BITS = 128
private const val KEYSTORE = "AndroidKeyStore"
private const val KEY_HOST = "host"
private const val KEY_PORT = "port"
private const val KEY_TOKEN = "token"
private const val PREFS_NAME = "server"
/**
 * GCM needs no padding, but each encryption under one key needs a unique IV.
 */
private const val TRANSFORMATION = "AES/GCM/NoPadding"

/**
 * Whether the app may reach the local network. Below API 37 this is always
 * true; from API 37 on it needs the ACCESS_LOCAL_NETWORK permission.
 */
fun localNetworkAllowed(context: Context): Boolean =
    Build.VERSION.SDK_INT < 37 ||
        context.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") ==
        PackageManager.PERMISSION_GRANTED

/**
 * Saved server settings and enrollment links. Host and port are kept in the [PREFS_NAME]
 * preferences; the token only encrypted, under the AndroidKeyStore AES key [keyAlias].
 * Enrollment links read `scheme://enroll?host=…&port=…&token=…`.
 */
class ServerStore(private val scheme: String, private val keyAlias: String) {

    fun load(context: Context): ServerSettings? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val host = prefs.getString(KEY_HOST, null) ?: return null
        val sealed = prefs.getString(KEY_TOKEN, null) ?: return null
        return ServerSettings(host, prefs.getInt(KEY_PORT, 0), decrypt(sealed))
    }

    fun save(context: Context, settings: ServerSettings) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_HOST, settings.host)
            .putInt(KEY_PORT, settings.port)
            .putString(KEY_TOKEN, encrypt(settings.token))
            .apply()
    }

    /** The settings an enrollment link carries, or null when [uri] is not one. */
    fun parseEnrollmentUri(uri: Uri): ServerSettings? {
        if (uri.scheme != scheme || uri.host != "enroll") return null
        val host = uri.getQueryParameter("host") ?: return null
        val port = uri.getQueryParameter("port")?.toIntOrNull() ?: return null
        val token = uri.getQueryParameter("token") ?: return null
        return ServerSettings(host, port, token)
    }

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    /** The IV, then the ciphertext, as one Base64 string. */
    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
        val sealed = cipher.iv + cipher.doFinal(plain.encodeToByteArray())
        return Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    private fun decrypt(stored: String): String {
        val sealed = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(GCM_TAG_BITS, sealed, 0, GCM_IV_BYTES))
        return cipher.doFinal(sealed, GCM_IV_BYTES, sealed.size - GCM_IV_BYTES).decodeToString()
    }
}

/** GCM's standard 96-bit IV, which the cipher generates on encryption. */
private const val GCM_IV_BYTES = 12
