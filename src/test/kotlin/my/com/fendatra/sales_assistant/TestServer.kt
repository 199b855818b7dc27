package my.com.fendatra.sales_assistant

import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import com.squareup.picasso.PicassoProvider
import my.com.fendatra.sales_assistant.General.PublicFun
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.net.HttpURLConnection
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.net.URL
import java.net.URLEncoder

/** Starts stubs/api_server.py on a free port for one test and points the app at it. */
class TestServer : ExternalResource() {

    private lateinit var process: Process
    val output = StringBuffer()
    val log = StringBuffer()
    var port = 0

    override fun before() {
        process = ProcessBuilder("python3", "stubs/api_server.py", "--port", "0").start()
        Thread { process.errorStream.bufferedReader().forEachLine { log.append(it).append('\n') } }
            .apply { isDaemon = true }.start()
        val reader = process.inputStream.bufferedReader()
        port = reader.readLine().removePrefix("PORT ").trim().toInt()
        Thread { reader.forEachLine { output.append(it).append('\n') } }.apply { isDaemon = true }.start()
        online()
        PublicFun.token = ""
        // The device's own id, which a real device always has.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "0123456789abcdef")
        Network.pending.clear()
        ShadowPausedAsyncTask.overrideExecutor(Network)
        // The device creates the content providers of the manifest when the app starts.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    override fun after() {
        // A request still out is answered before the server goes, so its answer is posted while
        // this test runs and not into the start of the next one.
        val end = System.currentTimeMillis() + 10000
        while (Network.running.get() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        process.destroy()
    }

    /** Points the app at this server again, as a device back on the network. */
    fun online() {
        PublicFun.api_link = "http://127.0.0.1:$port/api/"
    }

    /** Posts a form to the server directly, as the app does, and returns the answer. */
    fun post(path: String, vararg fields: Pair<String, String>): JSONObject {
        val conn = URL(PublicFun.api_link + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        val body = fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        conn.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(conn.inputStream.bufferedReader().readText())
    }

    /** Signs the seed's first sales person in on the server and returns the token. */
    fun signIn(email: String = "aina@example.com", password: String = "aina1234"): String {
        val answer = post("sales_person/login", "company_code" to "FDT001", "email" to email,
            "password" to password, "device_id" to PublicFun.device_id, "device_type" to "2")
        return answer.getJSONObject("data").getString("token")
    }

    /** Leaves the app signed in as Login does after a sign-in: the token in memory and saved. */
    fun signInApp(email: String = "aina@example.com", password: String = "aina1234"): String {
        PublicFun.token = signIn(email, password)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("token", PublicFun.token).commit()
        return PublicFun.token
    }
}

/**
 * The device's network for the app's AsyncTasks: a request goes out only once the main looper has
 * run its frame, as a real network answers after the screen has drawn.
 */
object Network : Executor {
    val pending = LinkedBlockingQueue<Runnable>()
    private val pool = Executors.newCachedThreadPool()
    val running = AtomicInteger()

    override fun execute(command: Runnable) {
        pending.add(command)
    }

    fun release() {
        while (true) {
            val task = pending.poll() ?: return
            running.incrementAndGet()
            pool.execute { try { task.run() } finally { running.decrementAndGet() } }
        }
    }
}

/** Runs the main looper, a frame at a time, until [done] holds while the app talks to the server. */
fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Network.release()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/** Takes the device off the network: from now on the app's requests find nothing listening. */
internal fun offline() {
    PublicFun.api_link = "http://127.0.0.1:1/api/"
}

/** Lets every request the app has sent fail or be answered, and the app handle each result. */
internal fun letTheRequestsEnd() = repeat(3) {
    waitUntil { Network.pending.isEmpty() && Network.running.get() == 0 }
    repeat(5) { waitUntil { true } }
}
