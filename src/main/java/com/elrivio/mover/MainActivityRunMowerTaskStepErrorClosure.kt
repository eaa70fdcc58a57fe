/*
 * Appends a Fehler line naming cmd to activity.tvStatus. Unlike the connect-error closure, it
 * neither turns the text red nor waits.
 */
package com.elrivio.mover

import kotlinx.coroutines.CoroutineScope

internal class MainActivityRunMowerTaskStepErrorClosure(
    private val activity: MainActivity,
    private val cmd: String
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.tvStatus.append("\nFehler bei $cmd")
    }
}
