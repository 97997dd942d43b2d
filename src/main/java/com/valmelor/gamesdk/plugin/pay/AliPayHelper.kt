/*
 * Runs an Alipay payment off the main thread and reports the result on the UI thread through
 * exactly one of three callbacks.
 */
package com.valmelor.gamesdk.plugin.pay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.valmelor.gamesdk.internal.AsyncExecutor

fun startAliPay(activity: Activity, order: String, error: () -> Unit, cancel: () -> Unit, success: () -> Unit) {
    AsyncExecutor.runOnIoThread {
        val aliPay = PayTask(activity)
        val result = PayResult(aliPay.payV2(order, true))
        AsyncExecutor.runOnUiThread {
            // Any status other than 9000 or 6001 goes to error.
            when (result.resultStatus) {
                "9000" -> success()
                "6001" -> cancel()
                else -> error()
            }
        }
    }
}
