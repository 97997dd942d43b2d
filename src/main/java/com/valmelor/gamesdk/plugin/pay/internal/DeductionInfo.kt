/*
 * Holds the deduction figures returned by the pre-pay call, filled from JSON by Gson.
 */
package com.valmelor.gamesdk.plugin.pay.internal

import com.google.gson.annotations.SerializedName

data class DeductionInfo(
    @SerializedName("can_cancel_money") var offsetAmount: Float = 0f,
    @SerializedName("spend_amount") var deductPlatformCurrency: Float = 0f,
    @SerializedName("can_use_sck") var usableRechargeCard: Int = 0,
    @SerializedName("weixin") var wxPayCode: Int = 0,
    @SerializedName("alipay") var zfbPayCode: Int = 0,
) {
    /**
     * Only exactly 1 means usable; the default 0 and any other value mean not usable.
     */
    val isRechargeCardUsable: Boolean get() = usableRechargeCard == 1
}
