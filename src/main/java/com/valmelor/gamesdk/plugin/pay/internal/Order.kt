/*
 * Carries the placed order's trade number, pay method and URL, read from the order response.
 */
package com.valmelor.gamesdk.plugin.pay.internal

import com.google.gson.annotations.SerializedName

data class Order(
    @SerializedName("trade_sn") var orderId: String,
    @SerializedName("pay_method") var payPlatform: String?,
    @SerializedName("url") var data: String,
)
