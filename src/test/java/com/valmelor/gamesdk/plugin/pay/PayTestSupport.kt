/*
 * Shared setup for the pay tests. Before each test it points baseUrl at one MockWebServer, routes
 * every request to the answer stored for its path, clears the cached profile and records what the
 * host's pay listener hears. Tests then script answers, start PayActivity through a kept
 * controller and read requests back in arrival order. Under Robolectric, main-thread callbacks run
 * only when the looper is idled, so waitUntil idles it in a loop until a condition holds or a
 * deadline fails the test.
 */
package com.valmelor.gamesdk.plugin.pay

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.internal.http.baseUrl
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One server for the whole run, as the services are built once with the first base URL; each test
 * sets its answers by path and plays the host: Context, profile and pay listener.
 */
object TestServer {
    /**
     * Started the first time it is used and never shut down, so every test and every lazily built
     * service share its URL.
     */
    val server = MockWebServer().apply { start() }
}

/**
 * The sample request: 600 cents, order G1 and matching product, role and server fields, which
 * tests expect to see echoed in the order form.
 */
const val REQUEST = """{"amount":600,"orderId":"G1","productName":"月卡","productDesc":"30天月卡","roleId":"r1","serverId":"s1","serverName":"一区","payload":"p"}"""

/**
 * Wraps data in a code-0 envelope; ok("null") gives a success without data.
 */
fun ok(data: String) = MockResponse().setBody("""{"code":0,"message":"","data":$data}""")

@RunWith(RobolectricTestRunner::class)
abstract class PayTestSupport {

    // A concurrent map, because the dispatcher reads it on the server's thread while tests write
    // it.
    val answers = ConcurrentHashMap<String, MockResponse>()
    // Each request is stored as its path and raw body, queued by the server's thread and taken by
    // request().
    val requests = LinkedBlockingQueue<Pair<String, String>>()
    // Listener calls in the order they came, as "success <amount>" or as the failure text.
    val heard = mutableListOf<String>()

    @Before
    fun setUpHost() {
        baseUrl = TestServer.server.url("/").toString()
        TestServer.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request.path!! to request.body.readUtf8())
                // Any path without a scripted answer gets a 404.
                return answers[request.path!!] ?: MockResponse().setResponseCode(404)
            }
        }
        // The framework's clock starts near 1970 under Robolectric: set it to today, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        Prefs.context = RuntimeEnvironment.getApplication()
        // Tests start with no profile; the gate tests set their own.
        PluginCache.userProfileOrNull = null
        PluginHostCompat.payListener = object : PluginHostCompat.PayListener {
            override fun onPaySuccess(amount: Int) {
                heard += "success $amount"
            }

            override fun onPayFailed(error: String) {
                heard += error
            }
        }
    }

    // Rebound by each start(), so it always drives the latest screen.
    lateinit var controller: ActivityController<PayActivity>

    fun start(json: String? = REQUEST): PayActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PayActivity::class.java)
        // A null json leaves the extra out, which tests a start without a request.
        json?.let { intent.putExtra("PAY_REQUEST_JSON", it) }
        controller = Robolectric.buildActivity(PayActivity::class.java, intent).setup()
        return controller.get()
    }

    // Registers WeChat's package so that the installed-app check finds it.
    fun installWeChat() = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })

    // Decodes a form-encoded body into a map. A pair without '=' maps its key to itself, since
    // substringAfter returns the whole string, and a repeated key keeps its last value.
    fun form(body: String) = body.split("&").associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    /** Starts the pay screen with this pre-pay answer and waits until it shows. */
    fun payScreen(deduction: String = """{"can_cancel_money":1.5,"spend_amount":150,"can_use_sck":0}"""): PayActivity {
        answers["/Pay/pre_pay"] = ok(deduction)
        val activity = start()
        waitUntil { activity.findViewById<View>(R.id.pay_content).visibility == View.VISIBLE }
        // Drops the pre-pay request so that the next request() sees what comes after it.
        requests.clear()
        return activity
    }

    // Blocks for up to 15 seconds; if no request arrives, the null assertion fails the test.
    fun request(): Pair<String, String> = requests.poll(15, TimeUnit.SECONDS)!!

    // Idles before each check, so pending callbacks run even when the condition is already true;
    // after the deadline it throws instead of returning.
    fun waitUntil(seconds: Long = 5, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun PayActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
