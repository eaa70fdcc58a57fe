package com.elrivio.mover

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import java.util.Locale

/**
 * Uppercases all input and adds a "WAIT:200" line after each Enter the user types.
 */
class CodeInputWatcher internal constructor(private val editText: EditText) : TextWatcher {
    /**
     * Set while this watcher edits the text itself. Its own insert and replace calls fire the
     * callbacks again synchronously, and this flag stops that recursion.
     */
    private var isUpdating = false

    /**
     * Nothing is needed before the change; both edits are handled once the new text is known.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * start is where the new characters begin, so s[start] is the typed character itself.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Wenn gerade ein Block (durch Enter) eingefügt wird, keine weiteren Änderungen
        if (isUpdating) return

        // Überprüft, ob ein Enter eingegeben wurde
        if (count == 1 && s != null && s[start] == '\n') {
            // count == 1 means only single typed characters are checked. A pasted block that
            // contains newlines gets no WAIT lines.
            isUpdating = true
            // Typing "0a", Enter, "1b" gives "0A\nWAIT:200\n1B". The trailing newline puts the
            // next typed line under the WAIT line.
            val insertText = "WAIT:200\n"
            // Füge nach dem aktuellen Enter den Block ein
            editText.text.insert(start + 1, insertText)
            // Cleared before the Enter's own afterTextChanged runs, so that pass still uppercases
            // the line.
            isUpdating = false
        }
    }

    override fun afterTextChanged(s: Editable?) {
        // A null Editable has no text to change.
        if (isUpdating || s == null) return

        // Konvertiere die gesamte Eingabe in Großschrift und hole die Cursorposition getrennt für Start und Ende
        val upperText = s.toString().uppercase(Locale.ROOT)
        // Replace only when the text actually changes. Otherwise every edit would rewrite the
        // whole text again.
        if (s.toString() != upperText) {
            // The replace below calls this watcher again. The flag keeps that call from replacing
            // a second time.
            isUpdating = true
            // The selection is saved before the replace, because replacing the whole text moves
            // the cursor.
            val start = editText.selectionStart
            // Uppercasing can change the length, e.g. "ß" becomes "SS", so the saved positions are
            // clamped below.
            val end = editText.selectionEnd
            s.replace(0, s.length, upperText)
            // Stelle die Cursorposition mit gültigen Grenzen sicher (Start und Ende)
            editText.setSelection(
                start.coerceIn(0, s.length),
                end.coerceIn(0, s.length)
            )
            isUpdating = false
        }
    }
}
