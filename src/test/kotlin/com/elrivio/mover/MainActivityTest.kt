/*
 * Drives MainActivity under Robolectric against a local TCP echo server (MowerStub) and a local
 * HTTP version server, then checks what the screen, shared preferences, toasts, dialogs and
 * clipboard show after each user action. Each test writes the address, port and button keys into
 * the "DynamicMowerPrefs" preferences before the activity is built, so the activity finds them
 * when it is created. Work that finishes off the main thread is awaited by polling: waitFor idles
 * the main looper and sleeps until a condition holds or a deadline passes. Dialog helpers take the
 * latest AlertDialog and walk its view tree to reach fields and buttons by position, text or tint.
 */
package com.elrivio.mover

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.MowerStub
import stubs.UpdateServerStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Gives each test fresh files for the export, import and log-save answers, and JUnit deletes
     * them after the test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val mower = MowerStub()

    /**
     * Closing the server socket ends its accept loop; tests that already closed it reach this
     * second close, which has no further effect on a closed ServerSocket.
     */
    @After
    fun stopMower() = mower.close()

    /**
     * A getter rather than a stored value, so every access reads the preferences of the
     * application Robolectric set up for the running test.
     */
    private val prefs
        get() = RuntimeEnvironment.getApplication().getSharedPreferences("DynamicMowerPrefs", Context.MODE_PRIVATE)

    /** Saves 127.0.0.1 and the mower stand-in's port, plus the given keys, then starts the app. */
    private fun launch(vararg keys: Pair<String, String>, port: Int = mower.port): ActivityController<MainActivity> {
        // setup() takes the activity through create, start and resume, so these keys must be
        // stored before the build for the started screen to show them.
        val editor = prefs.edit().putString("saved_ip", "127.0.0.1").putString("saved_port", "$port")
        keys.forEach { (k, v) -> editor.putString(k, v) }
        // commit writes synchronously, so the values are already stored when the activity reads
        // them.
        editor.commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * The port defaults to the mower server; tests that need refused connections pass a port taken
     * from a socket bound to port 0 and closed again.
     */
    private fun start(vararg keys: Pair<String, String>, port: Int = mower.port) = launch(*keys, port = port).get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Checks the condition before each round; between checks it idles the main looper so UI
     * updates posted by background work can run, then sleeps 20 ms. With seconds = 10 the deadline
     * is now plus 10000 ms, after which check throws IllegalStateException "timed out".
     */
    private fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Keeps the main looper running for a fixed time, e.g. pump(6000) for six seconds; it goes
     * through waitFor's default 10-second limit, so millis must stay below 10000.
     */
    private fun pump(millis: Long) = (System.currentTimeMillis() + millis).let { end -> waitFor { System.currentTimeMillis() >= end } }

    private fun MainActivity.status() = tvStatus.text.toString()

    /**
     * Matches the localized ready text exactly, so any extra status line keeps it waiting.
     */
    private fun MainActivity.waitReady() = waitFor { status() == getString(R.string.status_ready) }

    /**
     * Casts every child of buttonsContainer to Button; any other kind of child view would throw
     * ClassCastException.
     */
    private fun MainActivity.buttons() =
        findViewById<LinearLayout>(R.id.buttonsContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) as Button } }

    private fun MainActivity.names() = buttons().map { it.text.toString() }

    /**
     * Depth-first with each parent before its children, so edits() lists EditTexts in layout
     * order: index 0 is the name field, 1 the code or port field.
     */
    private fun View.tree(): List<View> =
        listOf(this) + (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList())

    /**
     * Returns the most recently shown dialog, even one already dismissed; the cast fails if that
     * dialog is not an appcompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun AlertDialog.edits() = window!!.decorView.tree().filterIsInstance<EditText>()

    /**
     * Idles after the click so work the handler posts has run before the test asserts.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    /**
     * For buttons inside the dialog's own layout, such as "↑ Hoch"; first throws
     * NoSuchElementException if no button carries that text.
     */
    private fun AlertDialog.tap(text: String) {
        window!!.decorView.tree().filterIsInstance<Button>().first { it.text.toString() == text }.performClick()
        idle()
    }

    /**
     * Finds the colour swatch by the default colour of its background tint; it does not idle,
     * because the following press does.
     */
    private fun AlertDialog.pickColor(hex: String) =
        window!!.decorView.tree().filterIsInstance<Button>().first { it.backgroundTintList?.defaultColor == Color.parseColor(hex) }.performClick()

    /** Long-presses a saved button and picks an entry of its action list. */
    private fun MainActivity.action(button: Int, pick: Int) {
        // The long-press opens a list dialog; entry 0 opens the edit dialog and entry 1 the
        // duplicate dialog, as the tests below use them.
        buttons()[button].performLongClick()
        dialog().listView.performItemClick(null, pick, 0)
        idle()
    }

    /** Answers the pending document request with a file in the temporary folder. */
    private fun MainActivity.answer(file: File): Intent {
        // Takes the next activity the screen started for a result, the export, import or log-save
        // document request, and fails with a NullPointerException if there is none.
        val request = shadowOf(this).nextStartedActivityForResult.intent
        // Answers with RESULT_OK and a file: Uri, so the activity reads or writes that temporary
        // file.
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        return request
    }

    @Test
    fun startShowsSavedAddressAndButtonsInOrder() {
        // button_order "b2,b1" shows b2 first, so the first button carries b2's name and tint; the
        // address box joins IP and port with four spaces, a bar and four spaces.
        val activity = start(
            "button_order" to "b2,b1",
            "b1_name" to "Start", "b1_code" to "01", "b1_color" to "#2196F3",
            "b2_name" to "Stopp", "b2_code" to "02", "b2_color" to "#F44336"
        )
        assertEquals("127.0.0.1", activity.findViewById<EditText>(R.id.etIp).text.toString())
        assertEquals("${mower.port}", activity.findViewById<EditText>(R.id.etPort).text.toString())
        assertEquals("127.0.0.1    |    ${mower.port}", activity.findViewById<TextView>(R.id.tvIpDisplay).text.toString())
        assertEquals(listOf("Stopp", "Start"), activity.names())
        assertEquals(Color.parseColor("#F44336"), activity.buttons()[0].backgroundTintList!!.defaultColor)
    }

    @Test
    fun startOrdersLegacyButtonSetByIdAndKeepsThatOrder() {
        // Only the older "button_list" set is stored, with no button_order; the buttons come out
        // sorted by id and that order is written back as "b1,b2".
        prefs.edit().putStringSet("button_list", setOf("b2", "b1")).commit()
        val activity = start("b1_name" to "Eins", "b2_name" to "Zwei")
        assertEquals(listOf("Eins", "Zwei"), activity.names())
        assertEquals("b1,b2", prefs.getString("button_order", null))
    }

    @Test
    fun watcherShowsWhetherTheMowerListensUntilTheScreenIsDestroyed() {
        // Keeps the controller so the activity can be destroyed later in this test.
        val controller = launch("button_order" to "b1", "b1_name" to "Start")
        val activity = controller.get()
        val box = activity.findViewById<LinearLayout>(R.id.llIpConfig)
        activity.waitReady()
        assertEquals(Color.parseColor("#4CAF50"), box.backgroundTintList!!.defaultColor)
        assertEquals(1.0f, activity.buttons()[0].alpha)

        // With the server gone, the watcher must report not-ready within 15 seconds: red box and
        // buttons at alpha 0.4.
        mower.close()
        waitFor(15) { activity.status() == activity.getString(R.string.status_not_ready) }
        assertEquals(Color.parseColor("#F44336"), box.backgroundTintList!!.defaultColor)
        assertEquals(0.4f, activity.buttons()[0].alpha)

        controller.pause().stop().destroy()
        // After destroy, a listener is bound again on the same port for six seconds; the status
        // staying not-ready shows the watcher stopped with the screen.
        ServerSocket(mower.port, 50, InetAddress.getByName("127.0.0.1")).use { pump(6000) }
        assertEquals(activity.getString(R.string.status_not_ready), activity.status())
    }

    @Test
    fun ipDialogStoresNewAddressThatTheWatcherUses() {
        // Binding port 0 and closing at once yields a port with nothing listening, so connecting
        // to it is refused.
        val closed = ServerSocket(0).use { it.localPort }
        val activity = start(port = closed)
        val box = activity.findViewById<LinearLayout>(R.id.llIpConfig)

        box.performLongClick()
        assertEquals("IP Konfiguration", dialog().title())
        // Confirming with an empty port field keeps the previous port in both the preferences and
        // the port field.
        dialog().edits()[1].setText("")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("$closed", prefs.getString("saved_port", null))
        assertEquals("$closed", activity.findViewById<EditText>(R.id.etPort).text.toString())

        box.performLongClick()
        // Switching to the live port must be seen by the running watcher, which waitReady proves.
        dialog().edits()[1].setText("${mower.port}")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("${mower.port}", prefs.getString("saved_port", null))
        assertEquals("${mower.port}", activity.findViewById<EditText>(R.id.etPort).text.toString())
        assertEquals("127.0.0.1    |    ${mower.port}", activity.findViewById<TextView>(R.id.tvIpDisplay).text.toString())
        activity.waitReady()
    }

    @Test
    fun createDialogAddsButtonAtTheBottom() {
        val activity = start("button_order" to "b1", "b1_name" to "Start")
        activity.findViewById<View>(R.id.btnAddButton).performClick()
        assertEquals("Neuer Button", dialog().title())
        // Confirming with an empty name adds no button.
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Start"), activity.names())

        activity.findViewById<View>(R.id.btnAddButton).performClick()
        val (name, code) = dialog().edits()
        name.setText("Mähen")
        "0a\n1b".forEach { code.text.append(it) }
        assertEquals("0A\nWAIT:200\n1B", code.text.toString())
        dialog().pickColor("#2196F3")
        dialog().press(AlertDialog.BUTTON_POSITIVE)

        assertEquals(listOf("Start", "Mähen"), activity.names())
        // The new id is the second entry of button_order, so the new button was appended at the
        // end.
        val id = prefs.getString("button_order", "")!!.split(",")[1]
        assertEquals("0A\nWAIT:200\n1B", prefs.getString("${id}_code", null))
        assertEquals("#2196F3", prefs.getString("${id}_color", null))
    }

    @Test
    fun tapSendsTheSequenceToTheMower() {
        // Four lines: "0a 1b" is sent without the space, WAIT:100 gives a pause, "zz" is not hex
        // and is reported as an error with nothing sent, "ff" is sent; the server thus receives 0A
        // 1B FF.
        val activity = start("button_order" to "b1", "b1_name" to "Start", "b1_code" to "0a 1b\nWAIT:100\nzz\nff")
        activity.waitReady()
        activity.buttons()[0].performClick()
        waitFor { activity.status().contains("Antwort: FF") }
        // Waits one more second so any late bytes or status lines would show up in the
        // comparisons.
        pump(1000)

        assertArrayEquals(byteArrayOf(0x0A, 0x1B, 0xFF.toByte()), mower.received())
        assertEquals(
            listOf(">>> Verbinde...", "Sende: 0a1b", "Antwort: 0A1B", "Pause: 100 ms", "Sende: zz", "Fehler bei zz",
                "Sende: ff", "Antwort: FF"),
            activity.status().lines()
        )
        waitFor { activity.status() == activity.getString(R.string.status_ready) }
    }

    @Test
    fun tapReportsMissingListenerAndMissingCode() {
        // Nothing listens on this port, so b1's send fails with red status text; b2 has no code
        // and only raises a toast.
        val activity = start("button_order" to "b1,b2", "b1_name" to "Start", "b1_code" to "01", "b2_name" to "Leer",
            port = ServerSocket(0).use { it.localPort })
        activity.buttons()[0].performClick()
        waitFor { activity.status().contains("Fehler: ") }
        assertEquals(Color.RED, activity.tvStatus.currentTextColor)

        activity.buttons()[1].performClick()
        assertEquals("Kein Code hinterlegt!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editMovesAndDeletesAButton() {
        val activity = start(
            "button_order" to "b1,b2,b3", "b1_name" to "Eins", "b2_name" to "Zwei", "b3_name" to "Drei", "b2_code" to "02"
        )
        // Edits b2: the dialog opens with its name and code, the code is stored upper-cased and
        // the chosen colour is saved.
        activity.action(1, 0)
        assertEquals(listOf("Zwei", "02"), dialog().edits().map { it.text.toString() })
        dialog().edits()[0].setText("Zwo")
        dialog().edits()[1].setText("ab")
        dialog().pickColor("#FF9800")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Eins", "Zwo", "Drei"), activity.names())
        assertEquals("AB", prefs.getString("b2_code", null))
        assertEquals("#FF9800", prefs.getString("b2_color", null))

        activity.action(1, 0)
        // Trace: Hoch on index 1 gives b2,b1,b3; Hoch on the top and Runter on the bottom change
        // nothing, so the order stays b2,b1,b3; Runter on index 0 gives b1,b2,b3.
        dialog().tap("↑ Hoch")
        assertEquals(listOf("Zwo", "Eins", "Drei"), activity.names())
        activity.action(0, 0)
        dialog().tap("↑ Hoch")
        activity.action(2, 0)
        dialog().tap("↓ Runter")
        assertEquals("b2,b1,b3", prefs.getString("button_order", null))
        activity.action(0, 0)
        dialog().tap("↓ Runter")
        assertEquals(listOf("Eins", "Zwo", "Drei"), activity.names())

        activity.action(1, 0)
        // The neutral button deletes: the id leaves button_order and its name, code and color keys
        // are removed.
        dialog().press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(listOf("Eins", "Drei"), activity.names())
        assertEquals("b1,b3", prefs.getString("button_order", null))
        assertFalse(prefs.contains("b2_name") || prefs.contains("b2_code") || prefs.contains("b2_color"))
    }

    @Test
    fun duplicateAddsACopyAtTheBottom() {
        val activity = start(
            "button_order" to "b1,b2", "b1_name" to "Eins", "b1_code" to "01", "b1_color" to "#E91E63", "b2_name" to "Zwei"
        )
        // The copy opens as "Eins (Kopie)" with the same code, is appended last and keeps the
        // colour; a name of only a space is refused, so the count stays 3.
        activity.action(0, 1)
        assertEquals(listOf("Eins (Kopie)", "01"), dialog().edits().map { it.text.toString() })
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Eins", "Zwei", "Eins (Kopie)"), activity.names())
        val id = prefs.getString("button_order", "")!!.split(",")[2]
        assertEquals("01", prefs.getString("${id}_code", null))
        assertEquals("#E91E63", prefs.getString("${id}_color", null))

        activity.action(0, 1)
        dialog().edits()[0].setText(" ")
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(3, activity.buttons().size)
    }

    @Test
    fun exportWritesSettingsAndButtonsAsJson() {
        val activity = start("button_order" to "b2,b1", "b1_name" to "Eins", "b1_code" to "01", "b2_name" to "Zwei",
            "b2_code" to "02", "b2_color" to "#00BCD4")
        // Export asks for a document whose suggested title ends in "_config.json"; buttons are
        // written in button_order order and b1, which has no stored colour, is written as
        // "#F5F5DC".
        activity.findViewById<View>(R.id.btnExport).performClick()
        val file = folder.newFile("config.json")
        val request = activity.answer(file)

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertTrue(request.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith("_config.json"))
        val json = JSONObject(file.readText())
        val settings = json.getJSONObject("settings")
        assertEquals(listOf("127.0.0.1", "${mower.port}", "b2,b1"),
            listOf(settings.getString("ip"), settings.getString("port"), settings.getString("button_order")))
        assertEquals(
            """[{"id":"b2","name":"Zwei","code":"02","color":"#00BCD4"},""" +
                """{"id":"b1","name":"Eins","code":"01","color":"#F5F5DC"}]""",
            json.getJSONArray("buttons").toString()
        )
        assertEquals("Export erfolgreich!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importRestoresSetupAndRejectsNonJson() {
        val activity = start("button_order" to "b1", "b1_name" to "Alt")
        val bad = folder.newFile("bad.json").apply { writeText("kein json") }
        activity.findViewById<View>(R.id.btnImport).performClick()
        // Text that is not JSON only raises an "Import Fehler: " toast and leaves the buttons as
        // they were.
        activity.answer(bad)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import Fehler: "))
        assertEquals(listOf("Alt"), activity.names())

        val good = folder.newFile("good.json").apply {
            writeText("""{"settings": {"ip": "127.0.0.1", "port": "4711", "button_order": "x2,x1"},
                "buttons": [{"id": "x1", "name": "Links", "code": "0C", "color": "#9E9E9E"},
                            {"id": "x2", "name": "Rechts", "code": "0D"}]}""")
        }
        activity.findViewById<View>(R.id.btnImport).performClick()
        // The valid file sets the order from button_order (x2 before x1), applies the new port to
        // the field, display and preferences, and stores x1's colour.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, activity.answer(good).action)
        assertEquals(listOf("Rechts", "Links"), activity.names())
        assertEquals("4711", activity.findViewById<EditText>(R.id.etPort).text.toString())
        assertEquals("127.0.0.1    |    4711", activity.findViewById<TextView>(R.id.tvIpDisplay).text.toString())
        assertEquals("4711", prefs.getString("saved_port", null))
        assertEquals("#9E9E9E", prefs.getString("x1_color", null))
    }

    @Test
    fun logKeepsRecentEntriesNewestFirstAndCanBeCopiedSavedAndCleared() {
        // Same pattern and locale as the log's entries, so the seeded lines carry readable
        // timestamps, one of them eight days old.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val recent = "[${sdf.format(Date())}] SENDE: ${"0".repeat(100)}"
        val old = "[${sdf.format(Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000))}] SENDE: 99"
        // 120 recent entries of 129 characters each plus newlines exceed 10000 characters, so
        // after one send the log must be cut to exactly 10000, newest entries first, with the old
        // entry gone.
        val activity = start("button_order" to "b1", "b1_name" to "Start", "b1_code" to "0a",
            "comm_log" to (listOf(old) + List(120) { recent }).joinToString("\n"))
        activity.waitReady()
        activity.buttons()[0].performClick()
        waitFor { activity.status().contains(">>> OK!") }

        val log = prefs.getString("comm_log", "")!!
        val lines = log.lines()
        assertTrue(Regex("""\[[^]]+] ANTWORT: 0A""").matches(lines[0]))
        assertTrue(lines[1].endsWith("] SENDE: 0a"))
        assertFalse(log.contains("SENDE: 99"))
        assertEquals(10000, log.length)

        activity.findViewById<View>(R.id.btnLog).performClick()
        // Negative copies the whole log to the clipboard, "Als Datei speichern" writes it to the
        // chosen file, neutral removes the comm_log key.
        dialog().press(AlertDialog.BUTTON_NEGATIVE)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(log, clipboard.primaryClip!!.getItemAt(0).text.toString())

        activity.findViewById<View>(R.id.btnLog).performClick()
        dialog().tap("Als Datei speichern")
        val file = folder.newFile("log.txt")
        activity.answer(file)
        assertEquals(log, file.readText())

        activity.findViewById<View>(R.id.btnLog).performClick()
        dialog().press(AlertDialog.BUTTON_NEUTRAL)
        assertNull(prefs.getString("comm_log", null))
    }

    /** Runs the update check as checkForUpdates does, against the update stand-in. */
    private fun checkForUpdates(activity: MainActivity, version: String) = UpdateServerStub(version).use { server ->
        @Suppress("DEPRECATION")
        val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
        // Launches the update closure directly on Dispatchers.IO with the local server's URL and
        // the installed versionCode; waitFor idles the main looper until the job completes.
        val job = CoroutineScope(Dispatchers.IO).launch(block = MainActivityCheckForUpdatesClosure(server.url, current, activity))
        waitFor { job.isCompleted }
    }

    @Test
    fun newerVersionOffersTheDownload() {
        val activity = start()
        // "2\n", trailing newline included, counts as newer: a dialog appears and its positive
        // button starts ACTION_VIEW on a Uri ending in ".apk".
        checkForUpdates(activity, "2\n")
        assertEquals("Update verfügbar!", dialog().title())
        dialog().press(AlertDialog.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.data!!.toString().endsWith(".apk"))
    }

    @Test
    fun sameOrUnreadableVersionOffersNothing() {
        val activity = start()
        // The test treats "1" as the installed version and "kein" is not a number; in both cases
        // no dialog at all may have been shown.
        for (version in listOf("1", "kein")) {
            checkForUpdates(activity, version)
            assertNull(ShadowDialog.getLatestDialog())
        }
    }
}
