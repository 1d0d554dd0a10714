package blue.stan.taken

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException

/**
 * Koppelen: twee manieren, dezelfde uitkomst.
 *  - Met inloggen: de sessiecookie uit de ingebouwde browser wordt ingewisseld
 *    voor een app-token.
 *  - Met plakken: je plakt een zelf aangemaakte app-token.
 */
object Pairing {
    @Volatile private var busy = false
    @Volatile private var lastTriedCookie: String? = null

    /** Naam van dit toestel voor de token. */
    fun deviceName(): String =
        "Android – ${Build.MODEL ?: "telefoon"}".take(60)

    /**
     * Leest de sessiecookie uit de ingebouwde browser en wisselt die in voor
     * een app-token; roept daarna [done] aan met de gebruikersnaam.
     */
    fun maybePair(ctx: Context, done: (String) -> Unit) {
        val store = Store.of(ctx)
        // Only one exchange runs at a time, and none runs once a token is stored.
        if (store.token != null || busy) return
        val base = store.baseUrl
        val cookieHeader = CookieManager.getInstance().getCookie(base) ?: return
        // Without a taken_session cookie there is nothing to exchange, so no request is made.
        if (cookieHeader.split(";").none { it.trim().startsWith("taken_session=") }) return
        // The same header is tried only once, even after a failure; unpair clears it so it can be
        // tried again.
        if (cookieHeader == lastTriedCookie) return // deze ene niet gewisselde sessie is al geprobeerd

        busy = true
        lastTriedCookie = cookieHeader
        Thread {
            try {
                val token = Api(base, null).createTokenWithCookie(cookieHeader, deviceName())
                val me = Api(base, token).me()
                // The token is stored only after me() succeeded, so a token that cannot fetch the
                // user is never kept.
                store.token = token
                store.userName = me.name
                store.lastError = null
                Sync.schedule(ctx)
                Sync.now(ctx)
                // This runs on the background thread, not the main thread.
                done(me.name)
            } catch (e: Exception) {
                // Kaal sessiebewijs nooit loggen.
                Log.w("taken", "pairing failed: ${e.message}")
            } finally { busy = false }
        }.start()
    }

    /** Koppelen met een geplakte app-token. */
    @Throws(IOException::class, JSONException::class)
    fun pairWithToken(ctx: Context, token: String): String {
        val store = Store.of(ctx)
        // An invalid token throws here, before anything is stored.
        val me = Api(store.baseUrl, token).me()
        store.token = token
        store.userName = me.name
        store.lastError = null
        Sync.schedule(ctx)
        Sync.now(ctx)
        return me.name
    }

    fun unpair(ctx: Context) {
        val store = Store.of(ctx)
        store.token = null
        store.userName = null
        store.setCache(JSONArray())
        store.lastSync = 0L
        lastTriedCookie = null
        Widgets.refresh(ctx)
    }
}
