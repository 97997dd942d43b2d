/*
 * Wraps the polled order status; only the exact string succ counts as success, and null counts as
 * failure.
 */
package com.valmelor.gamesdk.plugin.pay.internal

import com.google.gson.annotations.SerializedName

internal data class WxH5PayStatus(
    @SerializedName("status") var status: String? = null,
) {
    val isSucceed: Boolean get() = status == "succ"
}
