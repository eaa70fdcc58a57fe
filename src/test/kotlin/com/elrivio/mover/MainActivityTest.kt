package com.elrivio.mover

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MowerStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val mower = MowerStub()

    @After
    fun stopMower() = mower.close()

    private val prefs
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("DynamicMowerPrefs", Context.MODE_PRIVATE)

    /** Saves 127.0.0.1 and the mower stand-in's port, plus the given keys, then starts the app. */
    private fun start(vararg keys: Pair<String, String>): MainActivity {
        val editor = prefs.edit().putString("saved_ip", "127.0.0.1").putString("saved_port", "${mower.port}")
        keys.forEach { (k, v) -> editor.putString(k, v) }
        editor.commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun MainActivity.buttons() =
        findViewById<LinearLayout>(R.id.buttonsContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) as Button } }

    @Test
    fun startShowsSavedAddressAndButtonsInOrder() {
        val activity = start(
            "button_order" to "b2,b1",
            "b1_name" to "Start", "b1_code" to "01", "b1_color" to "#2196F3",
            "b2_name" to "Stopp", "b2_code" to "02", "b2_color" to "#F44336"
        )
        assertEquals("127.0.0.1", activity.findViewById<EditText>(R.id.etIp).text.toString())
        assertEquals("${mower.port}", activity.findViewById<EditText>(R.id.etPort).text.toString())
        assertEquals("127.0.0.1    |    ${mower.port}", activity.findViewById<TextView>(R.id.tvIpDisplay).text.toString())
        assertEquals(listOf("Stopp", "Start"), activity.buttons().map { it.text.toString() })
        assertEquals(ColorStateList.valueOf(Color.parseColor("#F44336")).defaultColor, activity.buttons()[0].backgroundTintList!!.defaultColor)
        waitFor { activity.tvStatus.text.toString() == activity.getString(R.string.status_ready) }
    }
}
