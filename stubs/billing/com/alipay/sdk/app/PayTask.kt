// Stand-in for Alipay's SDK, which is billing and not served here. It takes no payment: every
// payV2 answers resultStatus "6001" (the player cancelled), unless a test's own call sets another.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {

    /**
     * Ignores orderInfo and shows nothing, unlike Alipay.
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to resultStatus, "result" to "", "memo" to "")

    companion object {
        /** Only tests set this. */
        @JvmStatic
        var resultStatus = "6001"
    }
}
