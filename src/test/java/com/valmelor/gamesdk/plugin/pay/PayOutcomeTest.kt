/*
 * Follows a placed order to its end for each pay method the server returns. Platform coin finishes
 * at once, Alipay ends by the status its task reports, and WeChat opens a link and then polls
 * check_order_status. order() scripts the order_gov answer and taps pay on a shown pay screen. The
 * WeChat tests then drive the poll timer by moving the main looper's clock forward. PayTask's
 * resultStatus is shared state that is reset after each test.
 */
package com.valmelor.gamesdk.plugin.pay

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.alipay.sdk.app.PayTask
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

class PayOutcomeTest : PayTestSupport() {

    /**
     * pay_method and url come back in the order answer; alipay=false leaves the default method,
     * WeChat, selected.
     */
    private fun order(payMethod: String, url: String = "", alipay: Boolean = true): PayActivity {
        answers["/Pay/order_gov"] = ok("""{"trade_sn":"T1","pay_method":"$payMethod","url":"$url"}""")
        val activity = payScreen()
        if (alipay) activity.findViewById<View>(R.id.zfb_payment).performClick()
        activity.findViewById<View>(R.id.pay).performClick()
        assertEquals("/Pay/order_gov", request().first)
        return activity
    }

    /** Orders with WeChat, installed, and waits until its link is opened. */
    private fun weChatOrder(): PayActivity {
        installWeChat()
        val activity = order("wx", "weixin://wap/pay?prepayid=T1", alipay = false)
        // The link opens only after the order answer arrives, so the test has to wait for it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return activity
    }

    /**
     * Moves the main looper's clock forward, which runs any poll timer that falls due within that
     * span.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @After
    fun resetAlipay() {
        // Puts back the value each test starts from, so a status set in one test does not leak
        // into the next.
        PayTask.resultStatus = "6001"
    }

    @Test
    fun platformCoinPaysAtOnce() {
        val activity = order("ptb")
        waitUntil { activity.isFinishing }
        // The host hears the request's amount, 600, and nothing from the order answer.
        assertEquals(listOf("success 600"), heard)
    }

    @Test
    fun alipayEndsByItsAnswer() {
        for (status in listOf("9000", "6001", "4000")) {
            PayTask.resultStatus = status
            val activity = order("alipay", "out_trade_no=T1")
            waitUntil { activity.isFinishing }
        }
        // Each status ends the screen differently: 9000 is reported as success, 6001 as the cancel
        // message, and anything else as unknown.
        assertEquals(listOf("success 600", "取消支付", "unknown"), heard)
    }

    @Test
    fun weChatOpensTheLinkAndPollsUntilPaid() {
        val activity = weChatOrder()
        val opened = shadowOf(activity).nextStartedActivity
        // The link from the order answer is opened as a plain VIEW intent.
        assertEquals(Intent.ACTION_VIEW to "weixin://wap/pay?prepayid=T1", opened.action to opened.dataString)

        answers["/Pay/check_order_status"] = ok("""{"status":"succ"}""")
        // The first poll falls due 2 seconds after the link opens and sends the trade_sn from the
        // order answer.
        idleFor(2)
        assertEquals("/Pay/check_order_status" to "trade_sn=T1", request())
        waitUntil { activity.isFinishing }
        assertEquals(listOf("success 600"), heard)
    }

    @Test
    fun weChatTimesOutOnceThePlayerIsBack() {
        answers["/Pay/check_order_status"] = ok("""{"status":"wait"}""")
        val activity = weChatOrder()
        // Pausing and then resuming acts as the player coming back from WeChat; after that, 5
        // seconds of a waiting status end in the cancel message.
        controller.pause().resume()
        idleFor(5)
        assertTrue(activity.isFinishing)
        assertEquals(listOf("微信支付取消"), heard)
    }

    @Test
    fun pollingGoesOnAfterFailuresAndStopsOnDestroy() {
        val activity = weChatOrder()
        var delay = 2L
        // A 500, a non-zero code, empty data and a waiting status all count as not yet paid. After
        // the first poll at 2 seconds, each next poll falls due 3 seconds after the previous
        // answer.
        for (answer in listOf(MockResponse().setResponseCode(500), MockResponse().setBody("""{"code":1,"message":"未支付"}"""), ok("null"), ok("""{"status":"wait"}"""))) {
            answers["/Pay/check_order_status"] = answer
            idleFor(delay)
            assertEquals("/Pay/check_order_status", request().first)
            // The answer reschedules the next poll.
            waitUntil { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime != Duration.ZERO }
            delay = 3
        }
        // Destroying the screen must stop the timer: 10 idle seconds then send no request, and the
        // host hears nothing.
        controller.pause().stop().destroy()
        idleFor(10)
        Thread.sleep(300)
        assertTrue(requests.isEmpty() && heard.isEmpty())
    }

    @Test
    fun unroutableOrdersFail() {
        // An empty method fails in general terms, an unknown method is refused, and wx fails
        // because WeChat is not installed in this test.
        for (payMethod in listOf("", "card", "wx")) {
            val activity = order(payMethod)
            waitUntil { activity.isFinishing }
        }
        // The server asked for WeChat, which is not installed.
        assertEquals(listOf("支付失败", "不支持的支付方式", "拉起微信支付超时"), heard)
    }

    @Test
    fun backAndCloseCancel() {
        val back = payScreen()
        // A down event and an up event together make one full back press.
        back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        back.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Closed while pre-pay is under way: the late failure reaches no screen.
        answers["/Pay/pre_pay"] = MockResponse().setResponseCode(500).setHeadersDelay(1, TimeUnit.SECONDS)
        val close = start()
        close.findViewById<View>(R.id.abc_close).performClick()
        // The screen is destroyed while pre-pay's headers are still delayed; the sleep outlasts
        // that delay, so the late 500 would toast if it still reached the screen.
        controller.pause().stop().destroy()
        Thread.sleep(1500)
        waitUntil { true }
        assertTrue(back.isFinishing && close.isFinishing)
        assertEquals(listOf("取消支付", "取消支付"), heard)
        // Neither the back press nor the close button leaves a toast.
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
