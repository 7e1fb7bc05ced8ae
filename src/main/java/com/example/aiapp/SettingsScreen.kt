/*
 * Lets the user set the server host, port and token, either by scanning a QR enrollment code or by
 * typing them, and hands the result to saveServerSettings and onSaved. The composable keeps the
 * three fields and one error message as remembered state, seeded from the given settings when
 * there are any. Scanning asks for camera permission first only when it is missing. A valid
 * scanned code is saved at once and bypasses the typed fields. Manual entry is checked in the
 * order host, port, token, and the first check that fails sets the error text instead of saving.
 */
package com.example.aiapp

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.wgapplink.EnrollmentScanActivity
import com.example.wgapplink.ServerSettings
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

@Composable
fun SettingsScreen(
    settings: ServerSettings?,
    onSaved: (ServerSettings) -> Unit,
    onBack: (() -> Unit)?,
) {
    val context = LocalContext.current
    var host by remember { mutableStateOf(settings?.host ?: "10.66.0.1") }
    var portText by remember {
        mutableStateOf((settings?.port ?: 8443).toString())
    }
    var token by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // A cancelled scan gives null contents and returns without touching the error. A code that
    // parseEnrollmentUri rejects only sets the error. An accepted code is saved and passed to
    // onSaved exactly like a manual save.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result: ScanIntentResult ->
        val contents = result.contents ?: return@rememberLauncherForActivityResult
        val parsed = parseEnrollmentUri(Uri.parse(contents))
        if (parsed == null) {
            error = "Not a valid enrollment code"
        } else {
            saveServerSettings(context, parsed)
            onSaved(parsed)
        }
    }

    // Launched only when the button finds the permission missing. On grant it starts the same scan
    // the button would have, so the user needs no second tap.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) scanLauncher.launch(enrollmentScanOptions())
        else error = "Scanning needs the camera. Grant it in the system settings, or type the host, port and token in below."
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without onBack the header is the title alone.
            if (onBack != null) {
                GlyphButton(BACK_GLYPH, label = "Back", onClick = onBack)
                Spacer(Modifier.width(GLYPH_BUTTON_MARGIN))
            }
            Text(
                "Server",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "The easy way: run ai-server on the backend and scan the QR it prints. " +
                "Or type the same values here.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))

        // The permission is checked first so that no system dialog appears when the camera is
        // already allowed.
        OutlinedButton(
            onClick = {
                if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    scanLauncher.launch(enrollmentScanOptions())
                } else {
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Scan server's QR code")
        }
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = host, onValueChange = { host = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Host") }, singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = portText, onValueChange = { portText = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text("Port") }, singleLine = true,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = token, onValueChange = { token = it }, modifier = Modifier.fillMaxWidth(),
            label = { Text(if (settings != null) "Token (unchanged if left blank)" else "Token") },
            singleLine = true,
        )
        Spacer(Modifier.height(24.dp))

        // The message stays until another failed action replaces it. This block never clears it.
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            Spacer(Modifier.height(8.dp))
        }

        // The remembered lambda is keyed only on settings, context and onSaved. It still sees the
        // current host, portText and token because it reads them through their state delegates
        // when clicked.
        Button(
            onClick = remember(settings, context, onSaved) {
                {
                    // toIntOrNull gives null for text that is not a number or that overflows Int,
                    // such as "99999999999". That fails the port check just as "0" or "70000" do.
                    val port = portText.trim().toIntOrNull()
                    // A blank token keeps the one already saved.
                    val tokenToUse = token.trim().ifEmpty { settings?.token.orEmpty() }
                    when {
                        host.isBlank() -> error = "Host is required"
                        port == null || port !in 1..65535 -> error = "Port must be 1-65535"
                        // Reached only when the field is blank and there is no saved token, or the
                        // saved token is itself empty.
                        tokenToUse.isEmpty() -> error = "Token is required -- scan the server's QR or paste it"
                        else -> {
                            val saved = ServerSettings(host.trim(), port, tokenToUse)
                            saveServerSettings(context, saved)
                            onSaved(saved)
                        }
                    }
                }
            },
        ) { Text("Save") }
    }
}

/**
 * Limits the scanner to QR codes, uses EnrollmentScanActivity as the capture screen and lets the
 * orientation follow the device. MIXED_SCAN asks the scanner to read both normal and
 * colour-inverted codes.
 */
private fun enrollmentScanOptions(): ScanOptions =
    ScanOptions()
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setCaptureActivity(EnrollmentScanActivity::class.java)
        .setOrientationLocked(false)
        .addExtra(Intents.Scan.SCAN_TYPE, Intents.Scan.MIXED_SCAN)
