/*
 * Coroutine body that appends cmd to activity.tvStatus on a new line and leaves the text colour
 * unchanged.
 */
package com.elrivio.mover

import kotlinx.coroutines.CoroutineScope

internal class MainActivityRunMowerTaskSendClosure(
    private val activity: MainActivity,
    private val cmd: String
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.tvStatus.append("\nSende: $cmd")
    }
}
