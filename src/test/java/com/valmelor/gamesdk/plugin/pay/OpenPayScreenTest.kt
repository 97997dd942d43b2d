/*
 * Checks how PayActivity opens. Pre-pay is requested with the order amount and its answer fills
 * the price rows; a missing request or a failed pre-pay closes the screen. Each test scripts
 * answers by path through PayTestSupport and then reads what the host's listener heard.
 */
package com.valmelor.gamesdk.plugin.pay

import android.content.Intent
import android.view.View
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

class OpenPayScreenTest : PayTestSupport() {

    @Test
    fun showsThePayScreenFilledFromPrePay() {
        answers["/Pay/pre_pay"] = ok("""{"can_cancel_money":1.5,"spend_amount":150,"can_use_sck":0}""")
        val activity = start()
        // The request's 600 cents goes out unchanged as pay_price.
        assertEquals("/Pay/pre_pay" to "pay_price=600", request())
        waitUntil { activity.text(R.id.product_describe).isNotEmpty() }
        assertEquals("30天月卡", activity.text(R.id.product_describe))
        assertEquals("6.0", activity.text(R.id.pay_amount))
        assertEquals("可抵扣 ¥1.50", activity.text(R.id.offset_amount))
        assertEquals("消耗平台币 150.00", activity.text(R.id.deduct_platform_currency))
        // The pay button shows 6.00 minus the 1.50 offset, which is 4.50.
        assertEquals("立即支付 ¥4.50", activity.text(R.id.pay))
    }

    @Test
    fun noRequestClosesTheScreen() {
        assertTrue(start(null).isFinishing)
        val noJson = Intent(RuntimeEnvironment.getApplication(), PayActivity::class.java).putExtra("ORDER", "G1")
        assertTrue(Robolectric.buildActivity(PayActivity::class.java, noJson).setup().get().isFinishing)
        // An absent extra and an intent that carries only an unrelated extra both report the same
        // failure to the host.
        assertEquals(listOf("PayRequest is null.", "PayRequest is null."), heard)
    }

    @Test
    fun prePayFailuresToastAndClose() {
        // Each answer is paired with the toast it should give: no response gets the timeout text,
        // a dropped connection or an empty 204 gets the connection text, a 500 gets the server
        // text, and a non-zero code gets its own message.
        val failures = listOf(
            MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) to "网络连接超时，请稍后重试",
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) to "网络连接失败，请稍后重试",
            MockResponse().setResponseCode(500) to "服务器不稳定，请稍后重试",
            MockResponse().setResponseCode(204) to "网络连接失败，请稍后重试",
            MockResponse().setBody("""{"code":2001,"message":"商品已下架"}""") to "商品已下架"
        )
        for ((answer, message) in failures) {
            answers["/Pay/pre_pay"] = answer
            val activity = start()
            // The longer wait covers the no-response case, which ends only when the request times
            // out.
            waitUntil(15) { activity.isFinishing }
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // Pre-pay failures close the screen with only a toast; the host hears nothing.
        assertTrue(heard.isEmpty())

        // Success without data leaves the screen loading.
        answers["/Pay/pre_pay"] = ok("null")
        val activity = start()
        request()
        // The sleep lets the response arrive, and then one idle runs its callback before the test
        // checks that the screen stayed open.
        Thread.sleep(300)
        waitUntil { true }
        assertFalse(activity.isFinishing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loading_indicator).visibility)
    }
}
