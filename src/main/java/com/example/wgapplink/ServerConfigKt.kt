package com.example.wgapplink

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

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
