/*
 * Covers the pay screen before and after the order is sent: the deduction toggle, the form posted
 * to order_gov, and how refused or failed orders come back. A failed order opens a dialog tagged
 * OrderFailedAlertDialog and enables the pay button again. Dismissing that dialog leaves the
 * screen open and tells the host nothing.
 */
package com.valmelor.gamesdk.plugin.pay

import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PlaceOrderTest : PayTestSupport() {

    @Test
    fun deductionCheckBoxAndRowSwitchThePayAmount() {
        val activity = payScreen()
        activity.findViewById<View>(R.id.deduction_cb).performClick()
        // Unchecking the deduction drops the 1.50 offset, so the price goes back to the full 6.00.
        assertEquals("立即支付 ¥6.00", activity.text(R.id.pay))
        activity.findViewById<View>(R.id.deduction_layout).performClick()
        // Tapping the whole row toggles the same state back on.
        assertEquals("立即支付 ¥4.50", activity.text(R.id.pay))

        // A usable recharge card offsets the platform-coin deduction, never below 0.
        val card = payScreen("""{"can_cancel_money":1.5,"spend_amount":8,"can_use_sck":1}""")
        // With a card, the offset line shows spend_amount, 8, with two decimals.
        assertEquals("充值卡抵扣 ¥8.00", card.text(R.id.offset_amount))
        assertEquals("立即支付 ¥0.00", card.text(R.id.pay))
    }

    @Test
    fun ordersWithTheChosenPlatformAndDeduction() {
        installWeChat()
        // A success without data keeps the order from going any further, so the disabled button
        // can be checked.
        answers["/Pay/order_gov"] = ok("null")
        val wx = payScreen()
        wx.findViewById<View>(R.id.pay).performClick()
        assertFalse(wx.findViewById<View>(R.id.pay).isEnabled)
        val (path, body) = request()
        assertEquals("/Pay/order_gov", path)
        // Amounts go out as the request's cents, the deduction as the pre-pay value, and card use
        // as 0 or 1.
        assertEquals(mapOf(
            "pay_method" to "wx", "order_id" to "G1", "pay_price" to "600", "goods_name" to "月卡",
            "goods_desc" to "30天月卡", "roleid" to "r1", "serverid" to "s1", "servername" to "一区",
            "extradata" to "p", "cancel_money_use_pingtaibi" to "1.5", "is_use_shouchongka" to "0"
        ), form(body))

        val alipay = payScreen("""{"can_cancel_money":1.5,"spend_amount":8,"can_use_sck":1}""")
        alipay.findViewById<View>(R.id.zfb_payment).performClick()
        alipay.findViewById<View>(R.id.pay).performClick()
        val fields = form(request().second)
        // With a card usable, the platform-coin deduction is sent as 0.0 and the card flag as 1.
        assertEquals(listOf("alipay", "0.0", "1"),
            listOf(fields["pay_method"], fields["cancel_money_use_pingtaibi"], fields["is_use_shouchongka"]))
    }

    @Test
    fun refusedOrdersReachTheDialog() {
        val activity = payScreen()
        // WeChat is chosen by default and is not installed: nothing is sent.
        activity.findViewById<View>(R.id.pay).performClick()
        // The not-installed check runs before sending, so no request reaches the server.
        assertEquals("微信APP未安装", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.zfb_payment).performClick()
        // Code 1507 gets its own dialog title. Every other failure shares one title, with the
        // server's message or a network or server text.
        val failures = listOf(
            MockResponse().setBody("""{"code":1507,"message":"未成年人每日充值受限"}""") to "防沉迷系统提示 未成年人每日充值受限",
            MockResponse().setBody("""{"code":3,"message":"订单重复"}""") to "提示 订单重复",
            MockResponse().setResponseCode(500) to "提示 服务器不稳定，请稍后重试",
            MockResponse().setResponseCode(204) to "提示 网络连接失败，请稍后重试",
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) to "提示 网络连接失败，请稍后重试",
            MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) to "提示 网络连接超时，请稍后重试"
        )
        for ((answer, shown) in failures) {
            answers["/Pay/order_gov"] = answer
            activity.findViewById<View>(R.id.pay).performClick()
            assertEquals("/Pay/order_gov", request().first)
            waitUntil(15) { activity.supportFragmentManager.findFragmentByTag("OrderFailedAlertDialog") != null }
            val dialog = activity.supportFragmentManager.findFragmentByTag("OrderFailedAlertDialog") as DialogFragment
            val view = dialog.view!!
            assertEquals(shown, "${view.findViewById<TextView>(R.id.abc_title).text} ${view.findViewById<TextView>(R.id.message).text}")
            // Pay is enabled again while the dialog shows, so the player can retry.
            assertTrue(activity.findViewById<View>(R.id.pay).isEnabled)
            view.findViewById<View>(R.id.abc_ok).performClick()
            waitUntil { activity.supportFragmentManager.findFragmentByTag("OrderFailedAlertDialog") == null }
        }
        // Dismissing the dialogs tells the host nothing, and no request beyond the six orders went
        // out.
        assertTrue(heard.isEmpty() && requests.isEmpty())
    }
}
