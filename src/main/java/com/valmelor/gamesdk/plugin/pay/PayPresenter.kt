/*
 * Requests deduction info and creates orders over HTTP, turning each outcome into one call on the
 * view. Both methods wrap the Retrofit call with superviseCall, enqueue it and then walk the same
 * chain in order: transport failure, non-2xx status, missing body, nonzero business code, missing
 * data, and finally data handed to the view. A canceled call returns at once without touching the
 * view. getDeductionInfo reports only the error message on failure, while order also passes the
 * error code.
 */
package com.valmelor.gamesdk.plugin.pay

import com.valmelor.gamesdk.PayRequest
import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.ApiResult
import com.valmelor.gamesdk.plugin.base.ui.ComponentPresenter
import com.valmelor.gamesdk.plugin.pay.internal.DeductionInfo
import com.valmelor.gamesdk.plugin.pay.internal.Order
import com.valmelor.gamesdk.plugin.pay.internal.httpApi

import java.net.SocketTimeoutException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayPresenter(
    private val mView: PayContract.View
) : ComponentPresenter(), PayContract.Presenter {

    override fun getDeductionInfo(amount: Int) {
        superviseCall(httpApi.getDeductionInfo(amount))
            .enqueue(object : Callback<ApiResponse<DeductionInfo>> {
                override fun onFailure(call: Call<ApiResponse<DeductionInfo>>, tr: Throwable) {
                    // The trace is printed even for a canceled call, because it comes before the
                    // cancel check.
                    tr.printStackTrace()

                    if (call.isCanceled) {
                        return
                    }

                    // A SocketTimeoutException gets the timeout message, and any other throwable
                    // gets the generic connection-failure message.
                    val result: ApiResult<DeductionInfo> = ApiResult.Error(
                        if (tr is SocketTimeoutException) {
                            "网络连接超时，请稍后重试"
                        } else {
                            "网络连接失败，请稍后重试"
                        }
                    )

                    if (result is ApiResult.Success) {
                        mView.showDeductionInfo(result.data)
                    } else {
                        mView.showGetDeductionInfoFailed((result as ApiResult.Error).error)
                    }
                }

                override fun onResponse(call: Call<ApiResponse<DeductionInfo>>, resp: Response<ApiResponse<DeductionInfo>>) {
                    if (call.isCanceled) {
                        return
                    }

                    // A non-2xx HTTP status is reported as server instability, and the body is
                    // never read.
                    if (!resp.isSuccessful) {
                        val result: ApiResult<DeductionInfo> = ApiResult.Error("服务器不稳定，请稍后重试")

                        if (result is ApiResult.Success) {
                            mView.showDeductionInfo(result.data)
                        } else {
                            mView.showGetDeductionInfoFailed((result as ApiResult.Error).error)
                        }

                        return
                    }

                    // A successful HTTP status with an empty body is reported as a connection
                    // failure.
                    val response = resp.body()
                    if (response == null) {
                        val result: ApiResult<DeductionInfo> = ApiResult.Error("网络连接失败，请稍后重试")

                        if (result is ApiResult.Success) {
                            mView.showDeductionInfo(result.data)
                        } else {
                            mView.showGetDeductionInfoFailed((result as ApiResult.Error).error)
                        }

                        return
                    }

                    // A nonzero code is wrapped with the server's own message and code, but only
                    // the message reaches showGetDeductionInfoFailed.
                    if (response.code != 0) {
                        val result: ApiResult<DeductionInfo> = ApiResult.Error(response.message, response.code)

                        if (result is ApiResult.Success) {
                            mView.showDeductionInfo(result.data)
                        } else {
                            mView.showGetDeductionInfoFailed((result as ApiResult.Error).error)
                        }

                        return
                    }

                    // Code 0 with null data builds Nil, while code 0 with data delivers that data
                    // to the view directly.
                    val data = response.data
                    if (data == null) {
                        val result: ApiResult<DeductionInfo> = ApiResult.Nil()

                        if (result is ApiResult.Success) {
                            mView.showDeductionInfo(result.data)
                        } else if (result is ApiResult.Error) {
                            mView.showGetDeductionInfoFailed(result.error)
                        }
                    } else {
                        mView.showDeductionInfo(data)
                    }
                }
            })
    }

    /**
     * deductionAmount and useRechargeCard travel as plain strings in the same fields map as the
     * request values.
     */
    override fun order(payRequest: PayRequest, payPlatform: PayPlatform, deductionAmount: Float, useRechargeCard: Boolean) {
        // Every value is a string: null request fields become empty strings, the float prints as
        // "1.5" or "0.0", the flag becomes "1" or "0", and pay_method is payPlatform.platform, for
        // example "alipay" for ALIPAY.
        val fields = mapOf(
            "pay_method" to payPlatform.platform,
            "order_id" to (payRequest.orderId ?: ""),
            "pay_price" to payRequest.amount.toString(),
            "goods_name" to (payRequest.productName ?: ""),
            "goods_desc" to (payRequest.productDesc ?: ""),
            "roleid" to (payRequest.roleId ?: ""),
            "serverid" to (payRequest.serverId ?: ""),
            "servername" to (payRequest.serverName ?: ""),
            "extradata" to (payRequest.payload ?: ""),
            "cancel_money_use_pingtaibi" to deductionAmount.toString(),
            "is_use_shouchongka" to if (useRechargeCard) "1" else "0"
        )

        // The outcome chain matches getDeductionInfo, except that failures go to showOrderFailed
        // together with the error's code.
        superviseCall(httpApi.order(fields))
            .enqueue(object : Callback<ApiResponse<Order>> {
                override fun onFailure(call: Call<ApiResponse<Order>>, tr: Throwable) {
                    tr.printStackTrace()

                    if (call.isCanceled) {
                        return
                    }

                    // The message is chosen the same way as in getDeductionInfo, and a timeout is
                    // told apart only by the exception type.
                    val result: ApiResult<Order> = ApiResult.Error(
                        if (tr is SocketTimeoutException) {
                            "网络连接超时，请稍后重试"
                        } else {
                            "网络连接失败，请稍后重试"
                        }
                    )

                    if (result is ApiResult.Success) {
                        mView.showOrderSucceed(result.data)
                    } else {
                        mView.showOrderFailed((result as ApiResult.Error).code, result.error)
                    }
                }

                override fun onResponse(call: Call<ApiResponse<Order>>, resp: Response<ApiResponse<Order>>) {
                    if (call.isCanceled) {
                        return
                    }

                    // Each early return ends the chain, so at most one view method runs per
                    // response.
                    if (!resp.isSuccessful) {
                        val result: ApiResult<Order> = ApiResult.Error("服务器不稳定，请稍后重试")

                        if (result is ApiResult.Success) {
                            mView.showOrderSucceed(result.data)
                        } else {
                            mView.showOrderFailed((result as ApiResult.Error).code, result.error)
                        }

                        return
                    }

                    val response = resp.body()
                    if (response == null) {
                        val result: ApiResult<Order> = ApiResult.Error("网络连接失败，请稍后重试")

                        if (result is ApiResult.Success) {
                            mView.showOrderSucceed(result.data)
                        } else {
                            mView.showOrderFailed((result as ApiResult.Error).code, result.error)
                        }

                        return
                    }

                    // Here the server's code reaches the view: code 2 with message m becomes
                    // showOrderFailed(2, m).
                    if (response.code != 0) {
                        val result: ApiResult<Order> = ApiResult.Error(response.message, response.code)

                        if (result is ApiResult.Success) {
                            mView.showOrderSucceed(result.data)
                        } else {
                            mView.showOrderFailed((result as ApiResult.Error).code, result.error)
                        }

                        return
                    }

                    val data = response.data
                    if (data == null) {
                        val result: ApiResult<Order> = ApiResult.Nil()

                        if (result is ApiResult.Success) {
                            mView.showOrderSucceed(result.data)
                        } else if (result is ApiResult.Error) {
                            mView.showOrderFailed(result.code, result.error)
                        }
                    } else {
                        mView.showOrderSucceed(data)
                    }
                }
            })
    }

}
