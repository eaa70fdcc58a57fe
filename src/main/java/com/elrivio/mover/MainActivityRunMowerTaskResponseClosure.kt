/*
 * Coroutine body that appends response unchanged to activity.tvStatus on a new line after an
 * Antwort label.
 */
package com.elrivio.mover

import kotlinx.coroutines.CoroutineScope

internal class MainActivityRunMowerTaskResponseClosure(
    private val activity: MainActivity,
    private val response: String
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.tvStatus.append("\nAntwort: $response")
    }
}
