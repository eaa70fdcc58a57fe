/*
 * Runs a single Android screen that keeps a user-defined list of command buttons in
 * SharedPreferences and sends a button's stored code sequence to a host given by IP and port. Each
 * button lives under per-id keys for name, code and color, and a comma-joined "button_order"
 * string sets which ones appear and in what sequence. Every create, duplicate, edit, move, delete
 * or import writes prefs first and then rebuilds the whole button column from them. A background
 * loop probes the host over TCP every five seconds and switches to the main thread through a
 * closure object only when reachability flips. The same prefs hold the last IP and port and a
 * newest-first communication log trimmed by age and length, and system file pickers export or
 * import the configuration as JSON and save the log as text.
 */
package com.elrivio.mover

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import android.content.Intent

/**
 * Nearly every method reads or writes prefs, so onCreate must assign it before any button, dialog
 * or watcher code runs.
 */
class MainActivity : AppCompatActivity() {

    // --- Properties ---
    internal lateinit var tvStatus: TextView
    /**
     * The watcher, every button press and the config export all read the target from etIp and
     * etPort. The IP dialog and the import write them, and tvIpDisplay only mirrors them.
     */
    private lateinit var etIp: EditText
    private lateinit var etPort: EditText
    private lateinit var buttonsContainer: LinearLayout
    private lateinit var tvIpDisplay: TextView
    private lateinit var llIpConfig: LinearLayout

    // Verbindungs-Wächter
    private var isHostReachable = false
    private var connectionWatcherJob: Job? = null

    // Buttons für den Import/Export (Konfiguration)
    private lateinit var btnExport: Button
    private lateinit var btnImport: Button
    // Button für das Protokoll (Log)
    private lateinit var btnLog: Button
    /**
     * Snapshot of the log text taken when the log dialog opens. The file-export callback receives
     * only a Uri, so saveLogToUri reads the text from here.
     */
    private var lastLogContent: String = ""

    // Launcher für die System-Dateiauswahl (Config)
    private val exportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) saveConfigToUri(uri) }

    /**
     * The launchers are registered as property initialisers, which is during construction and
     * before the activity starts, as the result API requires. A cancelled picker delivers null,
     * which is ignored.
     */
    private val importLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) loadConfigFromUri(uri) }

    // Launcher für den Log-Export
    private val logExportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        if (uri != null) {
            saveLogToUri(uri)
        }
    }

    private lateinit var prefs: SharedPreferences

    // --- 1. LIFECYCLE ---
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // UI Initialisierung
        etIp = findViewById(R.id.etIp)
        etPort = findViewById(R.id.etPort)
        tvStatus = findViewById(R.id.tvStatus)
        buttonsContainer = findViewById(R.id.buttonsContainer)
        tvIpDisplay = findViewById(R.id.tvIpDisplay)
        llIpConfig = findViewById(R.id.llIpConfig)

        // Knöpfe für Export & Import
        btnExport = findViewById(R.id.btnExport)
        btnImport = findViewById(R.id.btnImport)
        btnLog = findViewById(R.id.btnLog)

        btnExport.setOnClickListener {
            // Generiert einen Standard-Dateinamen und öffnet den Android-Dateibrowser zum Sichern
            exportLauncher.launch("robbylinchen_config.json")
        }

        btnImport.setOnClickListener {
            // Öffnet den Android-Dateibrowser zum Auswählen einer Wiederherstellungsdatei
            importLauncher.launch(arrayOf("application/json", "application/octet-stream"))
        }

        btnLog.setOnClickListener {
            showLogDialog()
        }

        val btnAddButton = findViewById<FloatingActionButton>(R.id.btnAddButton)
        // Lets the status view scroll when its text has more lines than fit.
        tvStatus.movementMethod = ScrollingMovementMethod()

        // Persistenz-Speicher initialisieren
        val PREFS_NAME = "DynamicMowerPrefs"
        // MODE_PRIVATE keeps this preferences file readable only by this app.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // Gespeicherte Grundeinstellungen wiederherstellen
        val savedIp = prefs.getString("saved_ip", "192.168.1.50") ?: "192.168.1.50"
        val savedPort = prefs.getString("saved_port", "8899") ?: "8899"

        // The fields are filled before the watcher starts, so its first probe already targets the
        // saved host.
        etIp.setText(savedIp)
        etPort.setText(savedPort)
        updateIpDisplay(savedIp, savedPort)

        // Langer Klick auf die Display-Box öffnet die IP-Konfiguration
        llIpConfig.setOnLongClickListener {
            // Returning true consumes the long press, so no further click handling follows it.
            showIpConfigDialog()
            true
        }

        // UI Komponenten erstellen und Watcher starten
        loadSavedButtons()
        // Buttons are built while isHostReachable is still false, so they all appear dimmed until
        // a probe succeeds.
        startConnectionWatcher()

        // Auf neue Version prüfen
        checkForUpdates()

        // Wired after prefs is assigned, since showCreateDialog reads and appends to the stored
        // order.
        btnAddButton.setOnClickListener { showCreateDialog() }
    }

    override fun onDestroy() {
        connectionWatcherJob?.cancel()
        super.onDestroy()
    }

    // --- 2. VERBINDUNGS-WÄCHTER ---
    /**
     * Prüft alle 5 Sekunden im Hintergrund per Socket-Verbindung (Timeout 2 s), ob der Roboter erreichbar ist.
     * Ändert nur bei einem Statuswechsel das Design.
     */
    private fun startConnectionWatcher() {
        connectionWatcherJob?.cancel()

        // The watcher runs on its own CoroutineScope, not tied to the activity lifecycle;
        // cancelling connectionWatcherJob is the only way to stop it, so the cancel above keeps a
        // second call from leaving two loops probing the host side by side, and onDestroy cancels
        // it when the activity goes away.
        connectionWatcherJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                // Host and port are read again on every pass. A change saved in the IP dialog is
                // probed on the next cycle without restarting the loop, and a non-numeric port
                // falls back to 8899.
                val ip = etIp.text.toString().trim()
                val portStr = etPort.text.toString().trim()
                val port = portStr.toIntOrNull() ?: 8899

                // Any exception from connect, such as the 2000 ms timeout, a refused connection or
                // an unresolvable host, counts as unreachable. use closes the socket on both
                // paths.
                val isNowReachable = try {
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(ip, port), 2000)
                        true
                    }
                } catch (e: Exception) {
                    false
                }

                // Only a transition leaves the IO thread. Starting from false, the probe results
                // true, true, false cause two switches, after the first and the third probe.
                if (isNowReachable != isHostReachable) {
                    isHostReachable = isNowReachable
                    withContext(Dispatchers.Main, MainActivityStartConnectionWatcherChangeClosure(this@MainActivity))
                }
                // The delay follows the probe, so one cycle takes 5 s plus up to 2 s of connect
                // time. Cancellation takes effect here or at the isActive check.
                delay(5000)
            }
        }
    }

    /**
     * Pushes the current isHostReachable to the buttons, the header box and the status text. It
     * touches views, so it must run on the main thread.
     */
    internal fun updateButtonsAppearance() {
        // An alpha of 0.4 only fades the buttons. It does not disable them, so dimmed buttons
        // still react to presses.
        val alpha = if (isHostReachable) 1.0f else 0.4f

        // 1. Dimmt alle Buttons im Container
        for (i in 0 until buttonsContainer.childCount) {
            val child = buttonsContainer.getChildAt(i)
            // Only Button children are faded, and any other view in the container keeps its alpha.
            if (child is Button) {
                child.alpha = alpha
            }
        }

        // 2. Header-Nudging: Färbt die IP-Box im Header je nach Status dynamisch um
        val headerColorHex = if (isHostReachable) "#4CAF50" else "#F44336"
        llIpConfig.backgroundTintList = ColorStateList.valueOf(Color.parseColor(headerColorHex))

        // 3. Aktualisiert den Status-Text
        if (isHostReachable) {
            tvStatus.text = getString(R.string.status_ready)
            tvStatus.setTextColor(Color.GREEN)
        } else {
            tvStatus.text = getString(R.string.status_not_ready)
            tvStatus.setTextColor(Color.RED)
        }
    }

    private fun updateIpDisplay(ip: String, port: String) {
        tvIpDisplay.text = "$ip    |    $port"
    }

    // --- 3. KONFIGURATION ---
    private fun showIpConfigDialog() {
        // The dialog edits copies of the current values, so the fields, the header and prefs
        // change only when Speichern is pressed.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("IP Konfiguration")

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 20, 60, 20)
        }

        val inputIp = EditText(this).apply {
            hint = "IP Adresse"
            setText(etIp.text.toString())
        }

        val inputPort = EditText(this).apply {
            hint = "Port"
            setText(etPort.text.toString())
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
        }

        container.addView(inputIp)
        container.addView(inputPort)
        builder.setView(container)

        builder.setPositiveButton("Speichern") { _, _ ->
            val newIp = inputIp.text.toString().trim()
            val newPort = inputPort.text.toString().trim()
            // If either field is empty after trimming, the save does nothing. The port is kept as
            // text, and only the watcher and button presses convert it to a number.
            if (newIp.isNotEmpty() && newPort.isNotEmpty()) {
                etIp.setText(newIp)
                etPort.setText(newPort)
                updateIpDisplay(newIp, newPort)

                // apply writes to disk in the background, but the in-memory prefs change at once,
                // so later reads already see the new values.
                prefs.edit()
                    .putString("saved_ip", newIp)
                    .putString("saved_port", newPort)
                    .apply()
            }
        }
        builder.setNegativeButton("Abbrechen", null)
        builder.show()
    }

    // --- 4. BUTTON MANAGEMENT (MIT SORTIER-MATRIX) ---
    private fun getOrderedButtonIds(): List<String> {
        // The order is one comma-joined string: "btn_1,btn_2" gives [btn_1, btn_2]. Ids therefore
        // must not contain a comma.
        val orderString = prefs.getString("button_order", null)
        return if (orderString != null) {
            // An empty string means a deliberately empty list. Without this check, split would
            // return one empty id.
            if (orderString.isEmpty()) emptyList() else orderString.split(",")
        } else {
            // With no order key yet, the older unordered "button_list" set is sorted
            // alphabetically and used instead. It is stored as the order when non-empty, so later
            // calls take the first branch.
            val oldSet = prefs.getStringSet("button_list", emptySet()) ?: emptySet()
            val sortedList = oldSet.sorted()
            if (sortedList.isNotEmpty()) {
                prefs.edit().putString("button_order", sortedList.joinToString(",")).apply()
            }
            sortedList
        }
    }

    /**
     * Rebuilds the whole column: it clears every view and adds one button per id in stored order.
     * Every mutation calls it afterwards instead of patching single views.
     */
    private fun loadSavedButtons() {
        buttonsContainer.removeAllViews()
        val buttonIds = getOrderedButtonIds()
        for (id in buttonIds) {
            // An id listed in the order but lacking its keys still gets a button, labelled
            // "Unbenannt" with a beige tint.
            val name = prefs.getString("${id}_name", "Unbenannt") ?: "Unbenannt"
            val code = prefs.getString("${id}_code", "") ?: ""
            val color = prefs.getString("${id}_color", "#F5F5DC") ?: "#F5F5DC"
            addButtonToLayout(id, name, code, color)
        }
    }

    /**
     * name and hexColor act only as fallbacks, because the label and the tint are read again from
     * prefs under idKey.
     */
    private fun addButtonToLayout(idKey: String, name: String, code: String, hexColor: String) {
        val newBtn = Button(this)
        val heightDp = 80
        val density = resources.displayMetrics.density
        // Converts dp to pixels: at density 2.0 the 80 dp height becomes 160 px and the 4 dp
        // bottom margin becomes 8 px.
        val heightPx = (heightDp * density).toInt()
        val marginPx = (4 * density).toInt()

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPx)
        params.setMargins(0, 0, 0, marginPx)
        newBtn.layoutParams = params
        newBtn.text = prefs.getString("${idKey}_name", name) ?: name

        newBtn.setTextColor(Color.BLACK)
        // A stored color that parseColor cannot read throws IllegalArgumentException, and the tint
        // then falls back to beige instead of crashing.
        try {
            val freshColor = prefs.getString("${idKey}_color", hexColor) ?: hexColor
            newBtn.backgroundTintList = ColorStateList.valueOf(Color.parseColor(freshColor))
        } catch (e: Exception) {
            newBtn.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#F5F5DC"))
        }

        newBtn.setOnClickListener {
            // The code is read when the button is pressed, not when it is built, so the latest
            // saved sequence is always the one sent.
            val freshCode = prefs.getString("${idKey}_code", "") ?: ""

            // Aktuelle Werte im Moment des Drückens abgreifen
            val currentIp = etIp.text.toString().trim()
            val currentPort = etPort.text.toString().trim()

            // Die Werte direkt im internen Speicher sichern
            prefs.edit()
                .putString("saved_ip", currentIp)
                .putString("saved_port", currentPort)
                .apply()

            // An empty code only shows a toast. Otherwise a non-numeric port falls back to 8899,
            // as in the watcher.
            if (freshCode.isNotEmpty()) {
                val portToUse = currentPort.toIntOrNull() ?: 8899
                runMowerTask(currentIp, portToUse, freshCode)
            } else {
                Toast.makeText(this, "Kein Code hinterlegt!", Toast.LENGTH_SHORT).show()
            }
        }
        newBtn.setOnLongClickListener {
            val freshName = prefs.getString("${idKey}_name", "") ?: ""
            val freshCode = prefs.getString("${idKey}_code", "") ?: ""

            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle("Button-Aktion")

            val options = arrayOf(
                "Bearbeiten",
                "Duplizieren"
            )

            // The tapped index follows the options array: 0 opens the edit dialog and 1 the
            // duplicate dialog, both given the name and code read at long-press time.
            dialogBuilder.setItems(options) { _, pick ->
                when (pick) {
                    0 -> showEditOrDeleteDialog(idKey, freshName, freshCode)
                    1 -> showDuplicateDialog(idKey, freshName, freshCode)
                }
            }
            dialogBuilder.show()
            // Returning true consumes the long press, so the normal click does not also fire.
            true
        }

        // Falls das Gerät eben eh offline ist, startet der Button direkt dimmed
        newBtn.alpha = if (isHostReachable) 1.0f else 0.4f

        buttonsContainer.addView(newBtn)
    }

    /**
     * Builds a row of fixed color swatches. Each tap reports its hex string through
     * onColorSelected, and the caller keeps the choice in its own variable.
     */
    private fun createColorPicker(initialColor: String, onColorSelected: (String) -> Unit): LinearLayout {
        val colorLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER
            setPadding(0, 20, 0, 20)
        }

        val colors = listOf(
            "#F5F5DC",
            "#4CAF50",
            "#F44336",
            "#2196F3",
            "#FF9800",
            "#9E9E9E",
            "#E91E63",
            "#00BCD4"
        )

        var selectedColor = initialColor

        for (colorStr in colors) {
            val colorView = Button(this).apply {
                // Sizes are raw pixels, a 100 px square with 5 px side margins, and are not scaled
                // by density.
                val size = 100
                val params = LinearLayout.LayoutParams(size, size)
                params.setMargins(5, 0, 5, 0)
                layoutParams = params
                // Every entry in colors is a literal #RRGGBB string, so parseColor here never
                // throws.
                backgroundTintList = ColorStateList.valueOf(Color.parseColor(colorStr))

                setOnClickListener {
                    selectedColor = colorStr
                    onColorSelected(colorStr)
                }
            }
            colorLayout.addView(colorView)
        }
        return colorLayout
    }

    private fun showCreateDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Neuer Button")

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 20, 60, 20)
        }

        val inputName = EditText(this).apply { hint = "Name" }
        val inputCode = EditText(this).apply {
            hint = "Hex-Codes / WAIT:ms"
            inputType =
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            addTextChangedListener(CodeInputWatcher(this))
        }

        // The picker lambda writes this local variable. The Erstellen handler therefore reads the
        // last swatch tapped, or beige if none was tapped.
        var chosenColor = "#F5F5DC"
        val colorPicker = createColorPicker(chosenColor) { chosenColor = it }

        container.addView(inputName)
        container.addView(inputCode)
        container.addView(TextView(this).apply {
            text = "Farbe wählen:"; setPadding(
            0,
            20,
            0,
            0
        )
        })
        container.addView(colorPicker)

        builder.setView(container)
        builder.setPositiveButton("Erstellen") { _, _ ->
            val name = inputName.text.toString().trim()
            val code = inputCode.text.toString().trim()
            // A blank name cancels creation. An empty code is allowed, and pressing that button
            // later only shows the toast.
            if (name.isNotEmpty()) {
                // The id is "btn_" plus the current epoch milliseconds. It is appended to the end
                // of the order, and the order and the three keys go into one editor so they are
                // stored together.
                val newId = "btn_" + System.currentTimeMillis()
                val currentIds = getOrderedButtonIds().toMutableList()
                currentIds.add(newId)

                prefs.edit()
                    .putString("button_order", currentIds.joinToString(","))
                    .putString("${newId}_name", name).putString("${newId}_code", code)
                    .putString("${newId}_color", chosenColor).apply()
                loadSavedButtons()
            }
        }
        builder.setNegativeButton("Abbrechen", null)
        builder.show()
    }

    /**
     * Creates an independent copy with a fresh id at the end of the order, not next to the source.
     * The name gets a " (Kopie)" suffix, and the source's keys stay untouched.
     */
    private fun showDuplicateDialog(idKey: String, name: String, code: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Button duplizieren")

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 20, 60, 20)
        }

        val inputName = EditText(this).apply { setText("$name (Kopie)") }
        val inputCode = EditText(this).apply {
            setText(code)
            inputType =
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            addTextChangedListener(CodeInputWatcher(this))
        }

        // Starts from the source's stored color, so an untouched picker keeps that color for the
        // copy.
        var chosenColor = prefs.getString("${idKey}_color", "#F5F5DC") ?: "#F5F5DC"
        val colorPicker = createColorPicker(chosenColor) { chosenColor = it }

        container.addView(inputName)
        container.addView(inputCode)
        container.addView(TextView(this).apply {
            text = "Farbe wählen:"; setPadding(
            0,
            20,
            0,
            0
        )
        })
        container.addView(colorPicker)

        builder.setView(container)
        builder.setPositiveButton("Erstellen") { _, _ ->
            val newName = inputName.text.toString().trim()
            val newCode = inputCode.text.toString().trim()
            if (newName.isNotEmpty()) {
                val newId = "btn_" + System.currentTimeMillis()
                val currentIds = getOrderedButtonIds().toMutableList()
                currentIds.add(newId)

                prefs.edit()
                    .putString("button_order", currentIds.joinToString(","))
                    .putString("${newId}_name", newName).putString("${newId}_code", newCode)
                    .putString("${newId}_color", chosenColor).apply()
                loadSavedButtons()
            }
        }
        builder.setNegativeButton("Abbrechen", null)
        builder.show()
    }

    /**
     * Swaps the button with its neighbour at currentIndex + move: order [a, b, c] with b and -1
     * becomes [b, a, c]. Unknown ids and moves past either end change and save nothing.
     */
    private fun moveButton(idKey: String, move: Int) {
        val ids = getOrderedButtonIds().toMutableList()
        val currentIndex = ids.indexOf(idKey)
        if (currentIndex != -1) {
            val targetIndex = currentIndex + move
            if (targetIndex >= 0 && targetIndex < ids.size) {
                val temp = ids[currentIndex]
                ids[currentIndex] = ids[targetIndex]
                ids[targetIndex] = temp
                prefs.edit().putString("button_order", ids.joinToString(",")).apply()
                loadSavedButtons()
            }
        }
    }

    /**
     * Built with create() rather than show(), so the move buttons can dismiss this dialog and the
     * three actions can be set on it directly.
     */
    private fun showEditOrDeleteDialog(idKey: String, currentName: String, currentCode: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Bearbeiten")

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 20, 60, 20)
        }

        val inputName = EditText(this).apply { setText(currentName) }
        val inputCode = EditText(this).apply {
            setText(currentCode)
            inputType =
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            addTextChangedListener(CodeInputWatcher(this))
        }

        var chosenColor = prefs.getString("${idKey}_color", "#F5F5DC") ?: "#F5F5DC"
        val colorPicker = createColorPicker(chosenColor) { chosenColor = it }

        val moveLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, 20, 0, 20)
        }
        val btnUp = Button(this).apply {
            text = "↑ Hoch"; layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        }
        val btnDown = Button(this).apply {
            text = "↓ Runter"; layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        )
        }
        moveLayout.addView(btnUp); moveLayout.addView(btnDown)

        container.addView(inputName)
        container.addView(inputCode)
        container.addView(TextView(this).apply {
            text = "Farbe ändern:"; setPadding(
            0,
            20,
            0,
            0
        )
        })
        container.addView(colorPicker)
        container.addView(moveLayout)
        builder.setView(container)

        val dialog = builder.create()
        // A move saves only the new order and closes the dialog. Text or color changes made in the
        // dialog are not stored.
        btnUp.setOnClickListener { moveButton(idKey, -1); dialog.dismiss() }
        btnDown.setOnClickListener { moveButton(idKey, 1); dialog.dismiss() }

        // Stores name and code exactly as typed, without trimming or an empty check, and then
        // rebuilds the column.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Speichern") { _, _ ->
            prefs.edit().putString("${idKey}_name", inputName.text.toString())
                .putString("${idKey}_code", inputCode.text.toString())
                .putString("${idKey}_color", chosenColor).apply()
            loadSavedButtons()
        }

        // Drops the id from the order and removes its three keys in one edit, so no data for the
        // button is left behind.
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Löschen") { _, _ ->
            val currentIds = getOrderedButtonIds().toMutableList()
            currentIds.remove(idKey)
            prefs.edit()
                .putString("button_order", currentIds.joinToString(","))
                .remove("${idKey}_name").remove("${idKey}_code").remove("${idKey}_color").apply()
            loadSavedButtons()
        }

        // The cast selects the listener overload of setButton, because a bare null would match
        // both it and the Message overload.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Abbrechen", null as android.content.DialogInterface.OnClickListener?)
        dialog.show()
    }

    // --- 5. EXPORT & IMPORT LOGIK ---

    private fun saveConfigToUri(uri: Uri) {
        // IP and port come from the edit fields rather than prefs. The JSON holds a settings
        // object with the order string and a buttons array in display order, each entry with id,
        // name, code and color.
        try {
            val rootObj = JSONObject()
            val settingsObj = JSONObject()
            settingsObj.put("ip", etIp.text.toString())
            settingsObj.put("port", etPort.text.toString())
            settingsObj.put("button_order", prefs.getString("button_order", ""))
            rootObj.put("settings", settingsObj)

            val array = JSONArray()
            val btnIds = getOrderedButtonIds()

            for (id in btnIds) {
                val btnObj = JSONObject()
                btnObj.put("id", id)
                btnObj.put("name", prefs.getString("${id}_name", ""))
                btnObj.put("code", prefs.getString("${id}_code", ""))
                btnObj.put("color", prefs.getString("${id}_color", "#F5F5DC"))
                array.put(btnObj)
            }
            rootObj.put("buttons", array)

            // use closes the stream even if write throws. Any exception in this method ends in the
            // error toast.
            contentResolver.openOutputStream(uri)?.use { fos ->
                val output = rootObj.toString(4) // Mit schöner Einrückung (Pretty Print)
                fos.write(output.toByteArray())
            }
            Toast.makeText(this, "Export erfolgreich!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Export Fehler: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Merges the file into prefs instead of replacing them. Button keys are overwritten, keys of
     * buttons missing from the file remain, and the order string from settings decides which
     * buttons appear.
     */
    private fun loadConfigFromUri(uri: Uri) {
        try {
            // If no stream can be opened, the import ends silently.
            val jsonString = contentResolver.openInputStream(uri)?.use { fis ->
                BufferedReader(InputStreamReader(fis)).readText()
            } ?: return

            val rootObj = JSONObject(jsonString)
            val editor = prefs.edit()

            if (rootObj.has("settings")) {
                val settingsObj = rootObj.getJSONObject("settings")
                editor.putString("saved_ip", settingsObj.optString("ip", "192.168.1.50"))
                editor.putString("saved_port", settingsObj.optString("port", "8899"))
                // If settings has no button_order, the order becomes empty and no buttons show
                // after the import, even those listed in the buttons array.
                editor.putString("button_order", settingsObj.optString("button_order", ""))
            }

            if (rootObj.has("buttons")) {
                val array = rootObj.getJSONArray("buttons")
                for (i in 0 until array.length()) {
                    val btnObj = array.getJSONObject(i)
                    // getString throws on an entry without an id. The catch then skips apply, so
                    // nothing from the file is stored.
                    val id = btnObj.getString("id")
                    editor.putString("${id}_name", btnObj.optString("name", ""))
                    editor.putString("${id}_code", btnObj.optString("code", ""))
                    editor.putString("${id}_color", btnObj.optString("color", "#F5F5DC"))
                }
            }
            editor.apply()

            // apply has already updated the in-memory prefs, so these reads return the imported
            // values. The fields are refreshed so the watcher and the next press use them.
            etIp.setText(prefs.getString("saved_ip", ""))
            etPort.setText(prefs.getString("saved_port", ""))
            updateIpDisplay(etIp.text.toString(), etPort.text.toString())

            loadSavedButtons()
            Toast.makeText(this, "Import erfolgreich!", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Toast.makeText(this, "Import Fehler: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows a connecting status on the main thread. It then hands ip, port, sequence and this
     * activity to a closure run on the IO dispatcher, in a scope not tied to the activity's
     * lifecycle.
     */
    private fun runMowerTask(ip: String, port: Int, sequence: String) {
        tvStatus.text = ">>> Verbinde..."
        tvStatus.setTextColor(Color.WHITE)
        CoroutineScope(Dispatchers.IO).launch(block = MainActivityRunMowerTaskClosure(ip, port, sequence, this))
    }

    // --- 6. NACHVERFOLGBARES LOGFILE ---
    internal fun logCommunication(type: String, data: String) {
        // Each entry looks like "[yyyy-MM-dd HH:mm:ss] type: data". The same formatter later
        // parses the bracketed part back, so writing and pruning depend on this one pattern.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
        val now = java.util.Date()
        val timestamp = sdf.format(now)

        val logEntry = "[$timestamp] $type: $data"

        // Bestehende Lines einlesen und neuen Eintrag oben anfügen
        val currentLog = prefs.getString("comm_log", "") ?: ""
        // Blank lines are dropped and the new entry goes to index 0, which keeps the stored log
        // newest-first.
        val lines = currentLog.split("\n").filter { it.isNotBlank() }.toMutableList()
        lines.add(0, logEntry) // Neueste Einträge stehen ganz oben

        // --- Automatische Bereinigung (Älter als 7 Tage) ---
        val weekInMillis = 7L * 24 * 60 * 60 * 1000
        // weekInMillis is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. An entry is kept only when its
        // parsed time is later than now minus that span.
        val oneWeekAgo = now.time - weekInMillis

        val cleanedLines = lines.filter { line ->
            try {
                // Extrahiert nur den Inhalt zwischen den eckigen Klammern [ ]
                val datePart = line.substringAfter("[").substringBefore("]")
                // The first bracket pair of the line is parsed. A line whose bracket text cannot
                // be parsed throws and is kept by the catch.
                val logDate = sdf.parse(datePart)
                // Behalte den Eintrag nur, wenn er jünger als 7 Tage ist
                logDate != null && logDate.time > oneWeekAgo
            } catch (e: Exception) {
                // Falls ein Zeilen-Format nicht stimmt, bleibt die Zeile erhalten
                true
            }
        }

        // In SharedPreferences mit Limit auf 10.000 Buchstaben speichern
        val finalLog = cleanedLines.joinToString("\n").take(10000)
        // take keeps the first 10,000 characters. With the newest entries first, the oldest are
        // cut, and the last kept line may stop mid-entry.
        prefs.edit().putString("comm_log", finalLog).apply()
    }

    /**
     * With no stored log, the placeholder text is shown and also becomes lastLogContent, so a file
     * export would write that text.
     */
    private fun showLogDialog() {
        val log = prefs.getString("comm_log", "Keine Einträge vorhanden.") ?: "Keine Einträge vorhanden."
        lastLogContent = log

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Kommunikations-Log")

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // Scrollbarer Bereich
        val tv = TextView(this).apply {
            text = log
            setPadding(40, 20, 40, 20)
            movementMethod = ScrollingMovementMethod() // Aktiviert Scrollen im TextView
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            // Gewichtung, damit der Scroll-Container greift
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1.0f
            )
        }
        container.addView(tv)
        builder.setView(container)

        builder.setPositiveButton("Schließen", null)
        // Copies the text read when the dialog opened, not entries logged since then.
        builder.setNegativeButton("Kopieren") { _, _ ->
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = android.content.ClipData.newPlainText("Robbylinchen Log", log)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Log in Zwischenablage kopiert", Toast.LENGTH_SHORT).show()
        }

        // Removes the stored log key only, and the dialog closes after the tap.
        builder.setNeutralButton("Log löschen") { _, _ ->
            prefs.edit().remove("comm_log").apply()
            Toast.makeText(this, "Log gelöscht", Toast.LENGTH_SHORT).show()
        }

        val dialog = builder.create()

        // Button "Als Datei speichern" hinzufügen
        val btnSave = Button(this).apply {
            text = "Als Datei speichern"
            setOnClickListener {
                // The epoch milliseconds in the suggested name give each export a different
                // default file name.
                logExportLauncher.launch("robbylinchen_log_${System.currentTimeMillis()}.txt")
                dialog.dismiss()
            }
        }
        // The save button is added after create(), and it still appears because the dialog holds
        // this same container view.
        container.addView(btnSave)

        dialog.show()
    }

    /**
     * Writes lastLogContent as bytes in Kotlin's default UTF-8 encoding. An empty snapshot only
     * shows a toast and writes nothing.
     */
    private fun saveLogToUri(uri: Uri) {
        try {
            // Wir nehmen die Variable, die wir im showLogDialog gefüllt haben
            val contentToSave = lastLogContent

            if (contentToSave.isEmpty()) {
                Toast.makeText(this, "Keine Daten zum Speichern vorhanden.", Toast.LENGTH_SHORT).show()
                return
            }

            contentResolver.openOutputStream(uri)?.use { fos ->
                fos.write(contentToSave.toByteArray())
                fos.flush()
            }

            Toast.makeText(this, "Log gespeichert (${contentToSave.length} Zeichen)", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // --- 7. UPDATES ---
    private fun checkForUpdates() {
        // Reads versionCode from this package's own info and assumes 1 if the lookup throws.
        val currentVersionCode = try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: Exception) { 1 }

        val versionUrl = "https://downloads.example/app/version.txt"

        // The version URL and the current code are passed, together with this activity, to a
        // closure run on the IO dispatcher in a scope not tied to the activity.
        CoroutineScope(Dispatchers.IO).launch(
            block = MainActivityCheckForUpdatesClosure(versionUrl, currentVersionCode, this)
        )
    }

    /**
     * The download button fires an ACTION_VIEW intent for the download link and leaves it to
     * whichever app handles such links. startActivity throws if no app can.
     */
    internal fun showUpdateDialog(newVersion: String) {
        AlertDialog.Builder(this)
            .setTitle("Update verfügbar!")
            .setMessage("Eine neue Version ($newVersion) von Robbylinchen ist verfügbar. Möchtest du sie herunterladen?")
            .setPositiveButton("Herunterladen") { _, _ ->
                // Link zum direkten APK Download
                val downloadUrl = "https://downloads.example/app/robbylinchen.apk"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                startActivity(intent)
            }
            .setNegativeButton("Später", null)
            .show()
    }

    // --- 8. HILFSMETHODE ZUM ANZEIGEN DES VERBINDUNGSSTATUS ---
    internal fun refreshStatusDisplay() {
        // Sets only the status text and color from isHostReachable, the same as the last step of
        // updateButtonsAppearance. It leaves button alpha and the header tint alone.
        if (isHostReachable) {
            tvStatus.text = getString(R.string.status_ready)
            tvStatus.setTextColor(Color.GREEN)
        } else {
            tvStatus.text = getString(R.string.status_not_ready)
            tvStatus.setTextColor(Color.RED)
        }
    }
}
