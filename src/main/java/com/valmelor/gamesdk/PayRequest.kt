package com.valmelor.gamesdk

/**
 * What the game asks to pay: amount is in cents. Every field has a default, so Gson can build one
 * from JSON that leaves keys out.
 */
data class PayRequest(
    val amount: Int = 0,
    val orderId: String? = null,
    val productName: String? = null,
    val productDesc: String? = null,
    val roleId: String? = null,
    val serverId: String? = null,
    val serverName: String? = null,
    val payload: String? = null,
)
