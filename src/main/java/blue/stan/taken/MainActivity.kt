package blue.stan.taken

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

// Hosts the Taken web UI in a WebView. This class only configures the WebView, hands off
// external links to the system, triggers pairing after page loads, and reloads when the
// server URL changes. Auth rides the WebView cookie jar.
class MainActivity : Activity() {

    private lateinit var web: WebView
    /**
     * Base URL of the last load(). It stays null until load() runs or a saved state brings it back,
     * and onResume compares it to detect a changed setting.
     */
    private var loadedBase: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = FrameLayout(this).also { it.setBackgroundColor(getColor(R.color.bg)) }
        web = WebView(this).also { it.setBackgroundColor(getColor(R.color.bg)) }
        root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.padForSystemBars()
        setContentView(root)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = true
        }
        CookieManager.getInstance().setAcceptCookie(true)

        web.webViewClient = object : WebViewClient() {
            // Keep same-origin navigation in-app; hand external links to the system app/browser.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val base = Uri.parse(Store.of(this@MainActivity).baseUrl)
                val url = req.url
                if (url.host == base.host && url.scheme == base.scheme && url.port == base.port) return false
                // With no app to handle the link, the tap is dropped. The method still returns
                // true, so the WebView does not navigate.
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Writes the cookie jar to disk so the session survives process death.
                CookieManager.getInstance().flush()
                // Pairing: once paired, show the paired name.
                Pairing.maybePair(this@MainActivity) {
                    runOnUiThread { Toast.makeText(applicationContext, getString(R.string.paired_as, it), Toast.LENGTH_SHORT).show() }
                }
            }
        }

        if (savedInstanceState != null) web.restoreState(savedInstanceState)

        // After a state restore, url is already set, so load() is skipped and loadedBase comes
        // back from the saved state.
        if (web.url == null) load() else loadedBase = savedInstanceState?.getString("loadedBase")
    }

    private fun load() {
        val base = Store.of(this).baseUrl
        loadedBase = base
        web.loadUrl("$base/")
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // If settings changed our base URL, reload so the new URL takes effect.
        if (loadedBase != null && loadedBase != Store.of(this).baseUrl) load()
        Sync.schedule(this)
    }

    override fun onPause() {
        web.onPause()
        // Cookies are flushed before Sync.now runs as the activity leaves the foreground.
        CookieManager.getInstance().flush()
        Sync.now(this) // push on background
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
        outState.putString("loadedBase", loadedBase)
    }

    @Deprecated("Activity back handling; fine for a WebView shell")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super, and web must not be used after this call.
        web.destroy()
        super.onDestroy()
    }
}
