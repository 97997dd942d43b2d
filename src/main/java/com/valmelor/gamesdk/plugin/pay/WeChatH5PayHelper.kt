/*
 * Opens a WeChat H5 payment link, then polls the server for this order's payment status on a
 * main-looper handler until the server reports it paid. pay launches the link and schedules the
 * first query two seconds later, and queryPayResult reschedules itself every three seconds after
 * any failure or unpaid status. The five-second timeout is armed only by startTimeoutTask and
 * reports cancellation, and destroy removes both scheduled tasks. Set the callback before calling
 * pay, because every notification goes through a nullable field.
 */
package com.valmelor.gamesdk.plugin.pay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.ApiResult
import com.valmelor.gamesdk.plugin.base.ktx.isInstalledApp
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.plugin.pay.internal.WxH5PayStatus
import com.valmelor.gamesdk.plugin.pay.internal.httpApi

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WeChatH5PayHelper(
    private val context: Context,
    private val orderId: String
) {

    /**
     * Holds the latest status query, replaced on each poll, so that the timeout and destroy can
     * cancel it.
     */
    private var mCall: Call<ApiResponse<WxH5PayStatus>>? = null
    private var mCallback: ResultCallback? = null
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Cancelling makes an in-flight query return at its isCanceled check, and removing the polling
     * task covers the wait between polls, so no further query gets scheduled.
     */
    private val mTimeoutTask = Runnable {
        mCall?.cancel()
        mHandler.removeCallbacks(mPollingTask)
        mCallback?.onWeChatPayCanceled()
    }

    private val mPollingTask = Runnable { queryPayResult() }

    fun pay(data: String) {
        // If WeChat is missing, the failure is reported and no polling is scheduled.
        if (!context.isInstalledApp("com.tencent.mm")) {
            context.toast("微信未安装")
            mCallback?.onWeChatPayFailed()
            return
        }

        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })

            mCallback?.onPullWeChatSucceed()
            mHandler.postDelayed(mPollingTask, 2000L)
        } catch (e: Exception) {
            e.printStackTrace()
            mCallback?.onWeChatPayFailed()
        }
    }

    fun startTimeoutTask() {
        // The five seconds count from this call, not from pay; if it is never called, polling runs
        // until success or destroy.
        mHandler.postDelayed(mTimeoutTask, 1000 * 5)
    }

    fun destroy() {
        mCall?.run {
            // Only a call that has started and is still live gets cancelled.
            if (isExecuted && !isCanceled) {
                cancel()
            }
        }

        mHandler.removeCallbacks(mTimeoutTask)
        mHandler.removeCallbacks(mPollingTask)
    }

    fun setResultCallback(callback: ResultCallback) {
        this.mCallback = callback
    }

    private fun queryPayResult() {
        val call = httpApi.queryWxH5PayStatus(orderId)
        mCall = call
        call.enqueue(object : Callback<ApiResponse<WxH5PayStatus>> {
            override fun onFailure(call: Call<ApiResponse<WxH5PayStatus>>, tr: Throwable) {
                tr.printStackTrace()

                // A canceled call means the timeout or destroy has already stopped polling, so it
                // must not reschedule itself.
                if (call.isCanceled) {
                    return
                }

                mHandler.postDelayed(mPollingTask, INTERVAL_MILLIS)
            }

            override fun onResponse(call: Call<ApiResponse<WxH5PayStatus>>, resp: Response<ApiResponse<WxH5PayStatus>>) {
                if (call.isCanceled) {
                    return
                }

                // HTTP errors, empty bodies and nonzero codes all count as unpaid and retry after
                // INTERVAL_MILLIS.
                if (!resp.isSuccessful) {
                    mHandler.postDelayed(mPollingTask, INTERVAL_MILLIS)
                    return
                }

                val response = resp.body()
                if (response == null) {
                    mHandler.postDelayed(mPollingTask, INTERVAL_MILLIS)
                    return
                }

                if (response.code != 0) {
                    mHandler.postDelayed(mPollingTask, INTERVAL_MILLIS)
                    return
                }

                val data = response.data
                // Null data is wrapped as Nil, which takes the retry branch.
                if (data == null) {
                    val result: ApiResult<WxH5PayStatus> = ApiResult.Nil()

                    if (result is ApiResult.Error || result is ApiResult.Nil) {
                        mHandler.postDelayed(mPollingTask, INTERVAL_MILLIS)
                    } else if (result is ApiResult.Success){
                        if (result.data.isSucceed) {
                            mHandler.removeCallbacks(mTimeoutTask)
                            mCallback?.onWeChatPaySucceed()
                        } else {
                            mHandler.postDelayed(mPollingTask, INTERVAL_MILLIS)
                        }
                    }
                } else {
                    val result: ApiResult<WxH5PayStatus> = ApiResult.Success(data)

                    if (result is ApiResult.Error) {
                        mHandler.postDelayed(mPollingTask, INTERVAL_MILLIS)
                    } else if ((result as ApiResult.Success<WxH5PayStatus>).data.isSucceed) {
                        mHandler.removeCallbacks(mTimeoutTask)
                        mCallback?.onWeChatPaySucceed()
                    } else {
                        mHandler.postDelayed(mPollingTask, INTERVAL_MILLIS)
                    }
                }
            }

        })
    }

    interface ResultCallback {
        fun onPullWeChatSucceed()

        fun onWeChatPaySucceed()

        fun onWeChatPayFailed()

        fun onWeChatPayCanceled()
    }

    companion object {
        private const val TAG = "WeChatH5PayHelper"
        private const val INTERVAL_MILLIS = 1000 * 3L
    }
}
