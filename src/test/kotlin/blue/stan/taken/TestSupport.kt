package blue.stan.taken

import android.app.Application
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.TakenServer

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until [cond] holds, while the app's threads and workers go on. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A test against the server stand-in, which the base URL setting points at. */
abstract class ServerTest {
    lateinit var server: TakenServer
    lateinit var store: Store

    @Before fun startServer() {
        server = TakenServer().start()
        store = Store.of(app)
        store.baseUrl = server.url
    }

    @After fun stopServer() = server.stop()

    /** Logs in on the web page as [user], as the WebView would, and returns the session cookie. */
    fun login(user: String): String {
        val c = URL(server.url + "/login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write("user=$user".toByteArray()) }
        check(c.responseCode == 200)
        return c.getHeaderField("Set-Cookie").substringBefore(";")
    }

    /** Stores a token for [user] as pairing does, and returns it. */
    fun pair(user: String = "stan"): String {
        val token = Api(server.url, null).createTokenWithCookie(login(user), "test")
        store.token = token
        store.userName = user
        return token
    }
}
