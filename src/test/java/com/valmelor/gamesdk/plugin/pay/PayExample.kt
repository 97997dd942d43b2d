/*
 * Runs one payment end to end as a console demo. It sets up the host state, starts PayActivity
 * with a request read from a file, prints the price rows it shows, then picks Alipay, pays and
 * prints the last toast. baseUrl, Prefs.context, the profile and the listener are all set before
 * the activity is built. settle drives the main looper by hand, because under Robolectric posted
 * callbacks run only when the looper is idled.
 */
package com.valmelor.gamesdk.plugin.pay

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.internal.http.baseUrl
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.base.RealnameAuthState
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.stubs.GameServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The host's part, run by the README's start command: the game server's stand-in (3.00 yuan of
 * platform coin, no recharge card), the SDK core's settings, and PayActivity started with the
 * request in the file named by -Drequest (example/request.json by default). Then the player picks
 * Alipay and taps pay.
 */
@RunWith(RobolectricTestRunner::class)
class PayExample {

    @Test
    fun run() {
        // GameServerStandIn is built with a balance of 3 and no recharge card; start() returns the
        // URL that the services use.
        val server = GameServerStandIn(balance = 3F, hasRechargeCard = false)
        baseUrl = server.start()
        Prefs.context = RuntimeEnvironment.getApplication()
        // A verified profile, so the real-name gate has nothing to ask.
        PluginCache.userProfileOrNull = UserProfile(RealnameAuthState.VERIFIED)
        PluginHostCompat.payListener = object : PluginHostCompat.PayListener {
            override fun onPaySuccess(amount: Int) = println("host heard: paid $amount")

            override fun onPayFailed(error: String) = println("host heard: failed, $error")
        }

        // The -Drequest system property overrides the default path, which is read relative to the
        // working directory.
        val json = File(System.getProperty("request") ?: "example/request.json").readText()
        val intent = Intent(RuntimeEnvironment.getApplication(), PayActivity::class.java)
            .putExtra("PAY_REQUEST_JSON", json)
        val activity = Robolectric.buildActivity(PayActivity::class.java, intent).setup().get()
        val payContent = activity.findViewById<View>(R.id.pay_content)
        // Waits until the price rows show or the screen has given up, for at most 15 seconds.
        settle { payContent.visibility == View.VISIBLE || activity.isFinishing }
        for ((label, id) in listOf("product" to R.id.product_describe, "amount" to R.id.pay_amount,
                "offset" to R.id.offset_amount, "platform coin" to R.id.deduct_platform_currency, "pay-now" to R.id.pay)) {
            println("$label: ${activity.findViewById<TextView>(id).text}")
        }

        // Only a screen that is still open can be paid; a closed one is reported only through the
        // toast below.
        if (!activity.isFinishing) {
            activity.findViewById<View>(R.id.zfb_payment).performClick()
            activity.findViewById<View>(R.id.pay).performClick()
            settle { activity.isFinishing }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        server.stop()
    }

    /**
     * Unlike waitUntil in PayTestSupport, this gives up silently after 15 seconds, so the demo
     * prints whatever state it reached.
     */
    private fun settle(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
