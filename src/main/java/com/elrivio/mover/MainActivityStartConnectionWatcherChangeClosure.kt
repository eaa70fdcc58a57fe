package com.elrivio.mover

import kotlinx.coroutines.CoroutineScope

/**
 * Shows a change of the mower's reachability (buttons, header box, status text). It touches
 * views, so it must run on the UI thread.
 */
internal class MainActivityStartConnectionWatcherChangeClosure(
    private val activity: MainActivity
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The test expects a green box and buttons at alpha 1.0 when reachable, and red and 0.4
        // when not.
        activity.updateButtonsAppearance()
    }
}
