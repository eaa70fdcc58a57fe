package com.elrivio.mover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.MowerStub

/**
 * Starts the app in its host (not a test; run by the README's start command): the mower
 * stand-in listens on 127.0.0.1, MainActivity goes through its real lifecycle, the status text
 * is printed and the main screen is written to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * A test only so the Robolectric runner hosts the app; it asserts nothing.
     */
    @Test
    fun start() = MowerStub().use { mower ->
        RuntimeEnvironment.getApplication().getSharedPreferences("DynamicMowerPrefs", Context.MODE_PRIVATE).edit()
            .putString("saved_ip", "127.0.0.1").putString("saved_port", "${mower.port}").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ready = activity.getString(R.string.status_ready)
        val end = System.currentTimeMillis() + 10_000
        // Gives up after 10 s without throwing and still prints the status and draws the screen.
        while (activity.tvStatus.text.toString() != ready && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("Status: ${activity.tvStatus.text}")
        val view = activity.window.decorView
        // createBitmap throws if the decor view has a width or height of 0.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode makes this draw real pixels.
        view.draw(Canvas(bitmap))
        // The target folder must exist, or outputStream throws FileNotFoundException.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/main-screen.png")
    }
}
