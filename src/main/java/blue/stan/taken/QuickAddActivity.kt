package blue.stan.taken

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import android.content.Intent
import java.util.UUID

/** De "snelle invoer": een taak vastleggen zonder het hele app te openen. */
class QuickAddActivity : Activity() {

    private lateinit var input: EditText
    /**
     * Guards against a double save, for example an IME action and an Enter key event for the same
     * press.
     */
    private var saved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_add)
        // Paneeltje over de hele breedte, bovenaan het scherm.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.TOP)

        input = findViewById(R.id.input)
        // Bij een rotatie bewaart `input` zelf zijn tekst; alleen bij een verse start vullen we de gedeelde tekst in.
        if (savedInstanceState == null) sharedText(intent)?.let { input.setText(it); input.setSelection(it.length) }

        input.setOnEditorActionListener { _, action, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_GO || enter) {
                save(); true
            } else false
        }
        findViewById<Button>(R.id.save).setOnClickListener { save() }

        // Focus op het invoerveld.
        input.requestFocus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // post defers the request until the view can take focus; the keyboard only opens while the
        // window has focus.
        if (hasFocus) input.post {
            input.requestFocus()
            getSystemService(InputMethodManager::class.java)?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun save() {
        if (saved) return
        val title = clean(input.text?.toString().orEmpty())
        // Blank or whitespace-only input closes the panel without queuing anything.
        if (title.isEmpty()) { finish(); return }
        saved = true

        val store = Store.of(this)
        // A fresh random clientId is created for every save.
        store.queue.add(Op.Create(clientId = UUID.randomUUID().toString(), title = title))
        store.reapplyQueue()
        Widgets.refresh(this)
        Sync.now(this) // probeer meteen te synchroniseren

        // The task is queued either way; the message only tells the user whether a sync can send
        // it.
        val msg = if (store.token != null) R.string.saved else R.string.saved_unpaired
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
        finish()
    }

    companion object {
        /**
         * Collapses all whitespace to single spaces, trims, then caps at 500. For example, "
         * a\n\tb  " becomes "a b".
         */
        fun clean(s: String) = s.replace(Regex("\\s+"), " ").trim().take(500)

        /**
         * Vouwt onderwerp en tekst van een deelactie samen tot één taaktitel.
         * Staat het ene al in het andere, dan blijft alleen het omvattende over.
         */
        fun shareLine(subject: String?, text: String?): String? {
            val a = subject?.let(::clean)?.takeIf { it.isNotEmpty() }
            val b = text?.let(::clean)?.takeIf { it.isNotEmpty() }
            val joined = when {
                a == null -> b
                b == null -> a
                // Subject "Melk" with text "Melk kopen" gives "Melk kopen". Unrelated parts are
                // joined: "Melk" and "Brood" give "Melk Brood".
                b.contains(a) -> b      // EXTRA_TEXT embedt de titel al
                a.contains(b) -> a
                else -> "$a $b"
            }
            // Cleaned again because two parts of 500 characters join to 1001, and this cuts that
            // back to 500.
            return joined?.let(::clean)
        }

        /** Tekst uit een ACTION_SEND-intent, anders null. */
        fun sharedText(i: Intent?): String? {
            if (i?.action != Intent.ACTION_SEND) return null
            val subject = i.getStringExtra(Intent.EXTRA_SUBJECT)
            // EXTRA_TEXT may be a styled CharSequence; toString keeps only the plain text.
            val text = i.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
            return shareLine(subject, text)
        }
    }
}
