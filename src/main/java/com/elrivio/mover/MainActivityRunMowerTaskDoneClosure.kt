/*
 * Coroutine body that only calls activity.refreshStatusDisplay and holds no data besides the
 * activity.
 */
package com.elrivio.mover

import kotlinx.coroutines.CoroutineScope

internal class MainActivityRunMowerTaskDoneClosure(
    private val activity: MainActivity
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.refreshStatusDisplay()
    }
}
