/*
 * Runs one scripted session over a single TCP connection: the sequence text is split into lines,
 * and each non-empty line either pauses (WAIT:ms) or is sent as hex bytes, with any reply read
 * back and logged. The UI is updated through closure objects run on Dispatchers.Main, while socket
 * I/O and delays stay on the caller's context. A failing step is marked and the loop continues
 * with the next step. Errors outside the step handler, such as a failed connect, end the session
 * through the connect-error closure.
 */
package com.elrivio.mover

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Führt eine vollständige Mähsession über TCP aus.
 */
class MainActivityRunMowerTaskClosure(
    private val ip: String,
    private val port: Int,
    private val sequence: String,
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // use closes the socket on every exit from this block, including exceptions thrown by
            // connect or by the loop.
            Socket().use { socket ->
                socket.connect(
                    InetSocketAddress(ip, port),
                    5000
                )
                // A blocking read now gives up after 3 s with an exception, which the step catch
                // below counts as a failed step.
                socket.soTimeout = 3000
                val outputStream = socket.getOutputStream()
                val inputStream = socket.getInputStream()

                // Sequenz in Schritte zerlegen (Zeilenumbrüche)
                val steps = sequence
                    .split("\n")
                    .map { it.trim().replace(" ", "") }
                    .filter { it.isNotEmpty() }

                var failed = false
                for (step in steps) {
                    when {
                        // WAIT:ms → pausieren
                        step.startsWith("WAIT:", ignoreCase = true) -> {
                            // Spaces were stripped earlier, so "WAIT: 1000" waits 1000 ms, while
                            // "WAIT:" or "WAIT:abc" falls back to 500 ms.
                            val ms = step.substringAfter(":").toLongOrNull() ?: 500L
                            withContext(Dispatchers.Main, MainActivityRunMowerTaskPauseClosure(activity, ms))
                            delay(ms)
                        }
                        // Hex-Befehl senden
                        else -> {
                            // The send is shown and logged before the hex is parsed, so an invalid
                            // step still appears as sent before its error.
                            withContext(Dispatchers.Main, MainActivityRunMowerTaskSendClosure(activity, step))
                            activity.logCommunication("SENDE", step)
                            try {
                                // Hex-String in Bytes umwandeln
                                require(step.length % 2 == 0) { "odd number of hex digits" }
                                val bytes = step.chunked(2)
                                    .map { it.toInt(16).toByte() }
                                    .toByteArray()
                                // Each pair of characters becomes one byte, e.g. "0A1B" sends
                                // 0x0A, 0x1B. A non-hex pair or a single digit left over throws
                                // and skips this step.
                                outputStream.write(bytes)
                                outputStream.flush()

                                // Antwort lesen (optional)
                                delay(500)
                                // Only bytes already buffered after the 500 ms wait are read, and
                                // at most 64 of them, so a later or longer reply is left for the
                                // next step's read.
                                if (inputStream.available() > 0) {
                                    val buf = ByteArray(64)
                                    val len = inputStream.read(buf)
                                    // Each byte becomes two uppercase hex digits, e.g. bytes 0x0A
                                    // and 0xFF give "0AFF".
                                    val response = buf.take(len)
                                        .joinToString("") { "%02X".format(it) }
                                    activity.logCommunication("ANTWORT", response)
                                    withContext(
                                        Dispatchers.Main,
                                        MainActivityRunMowerTaskResponseClosure(activity, response)
                                    )
                                }
                            } catch (e: Exception) {
                                // This only suppresses the final OK message; the remaining steps
                                // still run.
                                failed = true
                                withContext(
                                    Dispatchers.Main,
                                    MainActivityRunMowerTaskStepErrorClosure(activity, step)
                                )
                            }
                            // Kurze Pause zwischen Befehlen
                            delay(300)
                        }
                    }
                }

                // ">>> OK!" only when every step went through; a failed step has shown its error.
                if (!failed) withContext(Dispatchers.Main, MainActivityRunMowerTaskOkClosure(activity))
                // The done closure runs 3 s after the last step, whether or not any step failed.
                delay(3000)
                withContext(Dispatchers.Main, MainActivityRunMowerTaskDoneClosure(activity))

            }
        } catch (e: Exception) {
            // A connect taking over 5000 ms or an unresolvable address ends up here, before any
            // step runs.
            withContext(Dispatchers.Main, MainActivityRunMowerTaskConnectErrorClosure(activity, e))
        }
    }
}
