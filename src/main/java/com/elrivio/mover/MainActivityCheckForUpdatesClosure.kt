/*
 * Runs as a coroutine body that fetches a plain-text version number over HTTP and compares it with
 * currentVersion. It switches to the main dispatcher to call activity.showUpdateDialog only when
 * the remote number is larger.
 */
package com.elrivio.mover

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Liest die neueste Versionsnummer und zeigt bei einer neueren Version den Update-Dialog
internal class MainActivityCheckForUpdatesClosure(
    private val versionUrl: String,
    private val currentVersion: Int,
    private val activity: MainActivity
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val url = URL(versionUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            val latestVersionStr = conn.inputStream.bufferedReader().use { it.readText() }.trim()
            conn.disconnect()
            // A reply that is not a plain integer, such as "1.2", becomes 0, so no dialog is
            // shown.
            val latestVersion = latestVersionStr.toIntOrNull() ?: 0
            if (latestVersion > currentVersion) {
                withContext(Dispatchers.Main) {
                    activity.showUpdateDialog(latestVersionStr)
                }
            }
        } catch (e: Exception) {
            // Fehler beim Abrufen werden ignoriert
        }
    }
}
