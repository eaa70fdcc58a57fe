/*
 * Coroutine body that appends the pause length ms to activity.tvStatus. It only reports the pause
 * and does not wait.
 */
package com.elrivio.mover

import kotlinx.coroutines.CoroutineScope

internal class MainActivityRunMowerTaskPauseClosure(
    private val activity: MainActivity,
    private val ms: Long
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.tvStatus.append("\nPause: ${ms} ms")
    }
}
