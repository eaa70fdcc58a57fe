package com.elrivio.mover

import android.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Zeigt den Fehler an und stellt die Statusanzeige nach 5 Sekunden wieder her
internal class MainActivityRunMowerTaskConnectErrorClosure(
    private val activity: MainActivity,
    private val e: Exception
) : suspend CoroutineScope.() -> Unit {

    /**
     * delay is cancellable. If the scope is cancelled within the 5 s, refreshStatusDisplay does
     * not run.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A null localizedMessage shows up as "Fehler: null".
        activity.tvStatus.append("\nFehler: ${e.localizedMessage}")
        activity.tvStatus.setTextColor(Color.RED)
        // Suspends for 5000 ms without blocking the thread. After that, refreshStatusDisplay
        // replaces the red error text.
        delay(5000)
        activity.refreshStatusDisplay()
    }
}
