/*
 * Screen for setting the server base URL, pairing with a token, unpairing and starting a sync.
 * Each button handler changes state through Store, Pairing or Sync and then calls render. Render
 * rereads Store and rebuilds the status text and the unpair button's visibility. Pairing runs on a
 * separate thread and reports back on the UI thread.
 */
package blue.stan.taken

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

class SettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<View>(R.id.settings_root).padForSystemBars()
        val store = Store.of(this)

        val baseUrl = findViewById<EditText>(R.id.base_url)
        val token = findViewById<EditText>(R.id.token)
        baseUrl.setText(store.baseUrl)

        findViewById<Button>(R.id.save_base).setOnClickListener {
            val v = baseUrl.text.toString().trim()
            if (!Regex("""^https?://[^/\s]+$""").matches(v)) {
                toast(R.string.bad_url); return@setOnClickListener
            }
            // Changing instance invalidates the old pairing.
            if (v != store.baseUrl) { Pairing.unpair(this); store.baseUrl = v }
            toast(R.string.saved_settings); render()
        }

        findViewById<Button>(R.id.pair_token).setOnClickListener {
            val t = token.text.toString().trim()
            if (!t.startsWith("")) { toast(R.string.bad_token); return@setOnClickListener }
            // runCatching turns any exception from pairing into a failure result. The views are
            // only touched inside runOnUiThread, and a null message shows as an empty string.
            Thread {
                val r = runCatching { Pairing.pairWithToken(this, t) }
                runOnUiThread {
                    r.onSuccess { name ->
                        token.setText(""); toast(getString(R.string.paired_as, name))
                    }.onFailure { toast(getString(R.string.pair_failed, it.message ?: "")) }
                    render()
                }
            }.start()
        }

        // Unlike the pair handler, this call runs directly on the UI thread.
        findViewById<Button>(R.id.unpair).setOnClickListener { Pairing.unpair(this); render() }
        findViewById<Button>(R.id.sync_now).setOnClickListener {
            Sync.now(this); toast(R.string.syncing)
        }
        render()
    }

    /**
     * On first start render runs twice, once from onCreate and once here, so returning to the
     * screen also shows a fresh status.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        val s = Store.of(this)
        findViewById<TextView>(R.id.state).text = buildString {
            // The paired state depends only on a stored token; a missing user name shows as "?".
            append(if (s.token != null) getString(R.string.state_paired, s.userName ?: "?") else getString(R.string.state_unpaired))
            Widgets.statusLine(this@SettingsActivity, s).let {
                // The sync line is added only when statusLine returns a non-empty string.
                if (it.isNotEmpty()) append("\n").append(getString(R.string.state_sync, it))
            }
            append("\n").append(getString(R.string.state_version, BuildConfigVersion.name(this@SettingsActivity)))
        }
        findViewById<View>(R.id.unpair).visibility = if (s.token != null) View.VISIBLE else View.GONE
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
