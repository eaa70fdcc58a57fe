/*
 * Coroutine body that appends an OK line to activity.tvStatus and colours the whole status text
 * green, not just the new line.
 */
package com.elrivio.mover

import android.graphics.Color
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRunMowerTaskOkClosure(
    private val activity: MainActivity
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.tvStatus.append("\n>>> OK!")
        activity.tvStatus.setTextColor(Color.GREEN)
    }
}
