/*
 * Declares form-encoded POST calls for the pay flow; each returns an unexecuted Retrofit Call
 * wrapping an ApiResponse.
 */
package com.valmelor.gamesdk.plugin.pay.internal

import com.valmelor.gamesdk.internal.http.ApiResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface HttpService {

    /**
     * A leading slash makes Retrofit resolve this path from the host root, dropping any base URL
     * path.
     */
    @FormUrlEncoded
    @POST("/Pay/pre_pay")
    fun getDeductionInfo(
        @Field("pay_price") amount: Int
    ): Call<ApiResponse<DeductionInfo>>

    @FormUrlEncoded
    @POST("Pay/order_gov")
    fun order(
        @FieldMap params: Map<String, String>
    ): Call<ApiResponse<Order>>

    @FormUrlEncoded
    @POST("Pay/check_order_status")
    fun queryWxH5PayStatus(
        @Field("trade_sn") orderId: String
    ): Call<ApiResponse<WxH5PayStatus>>

}
