package com.valmelor.gamesdk.plugin.pay

import org.junit.Assert.assertEquals
import org.junit.Test

class OpenPayScreenTest : PayTestSupport() {

    @Test
    fun showsThePayScreenFilledFromPrePay() {
        answers["/Pay/pre_pay"] = ok("""{"can_cancel_money":1.5,"spend_amount":150,"can_use_sck":0}""")
        val activity = start()
        assertEquals("/Pay/pre_pay" to "pay_price=600", request())
        waitUntil { activity.text(R.id.product_describe).isNotEmpty() }
        assertEquals("30天月卡", activity.text(R.id.product_describe))
        assertEquals("6.0", activity.text(R.id.pay_amount))
        assertEquals("可抵扣 ¥1.50", activity.text(R.id.offset_amount))
        assertEquals("消耗平台币 150.00", activity.text(R.id.deduct_platform_currency))
        assertEquals("立即支付 ¥4.50", activity.text(R.id.pay))
    }
}
