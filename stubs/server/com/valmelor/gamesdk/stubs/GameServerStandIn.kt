// Stand-in for the game's server, which is not part of this project: a MockWebServer on 127.0.0.1
// answering the plug-in's calls in the ApiResponse envelope, computed from one account's
// platform-coin balance (in yuan) and recharge card. It takes no payment: a WeChat or Alipay trade
// stays unpaid unless a test's own call marks it paid.
package com.valmelor.gamesdk.stubs

import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.net.URLDecoder

class GameServerStandIn(private val balance: Float, private val hasRechargeCard: Boolean) : Dispatcher() {

    private val server = MockWebServer()
    private val paidByTrade = mutableMapOf<String, Boolean>()

    /** Starts listening and gives the base URL. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    fun stop() = server.shutdown()

    fun markPaid(tradeSn: String) {
        paidByTrade[tradeSn] = true
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        return when (request.path) {
            "/Pay/pre_pay" -> prePay(form)
            "/Pay/order_gov" -> order(form)
            "/Pay/check_order_status" -> orderStatus(form["trade_sn"].orEmpty())
            "/User/realname_auth" ->
                if (form["realname"].isNullOrBlank() || form["idcard"].isNullOrBlank()) answer(1, "请填写姓名和身份证号")
                else answer(data = "VERIFIED")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun prePay(form: Map<String, String>): MockResponse {
        val covered = minOf(balance, form["pay_price"].orEmpty().toInt() / 100F)
        return answer(data = mapOf(
            "can_cancel_money" to covered,
            "spend_amount" to covered,
            "can_use_sck" to if (hasRechargeCard) 1 else 0
        ))
    }

    private fun order(form: Map<String, String>): MockResponse {
        val price = form["pay_price"].orEmpty().toInt() / 100F
        val deduction = minOf(balance, form["cancel_money_use_pingtaibi"]?.toFloatOrNull() ?: 0F)
        val useCard = hasRechargeCard && form["is_use_shouchongka"] == "1"
        val tradeSn = "T${System.nanoTime()}"
        val method = if (useCard || deduction >= price) "ptb" else form["pay_method"]
        val url = when (method) {
            "ptb" -> ""
            "wx" -> "weixin://wap/pay?prepayid=$tradeSn"
            "alipay" -> "out_trade_no=$tradeSn&total_amount=%.2f".format(price - deduction)
            else -> return answer(1, "不支持的支付方式")
        }
        paidByTrade[tradeSn] = method == "ptb"
        return answer(data = mapOf("trade_sn" to tradeSn, "pay_method" to method, "url" to url))
    }

    private fun orderStatus(tradeSn: String): MockResponse {
        val paid = paidByTrade[tradeSn] ?: return answer(1, "订单不存在")
        return answer(data = mapOf("status" to if (paid) "succ" else "wait"))
    }

    private fun answer(code: Int = 0, message: String = "", data: Any? = null) =
        MockResponse().setBody(Gson().toJson(mapOf("code" to code, "message" to message, "data" to data)))
}
