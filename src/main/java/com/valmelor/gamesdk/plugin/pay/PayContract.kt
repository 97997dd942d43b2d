/*
 * Model-view-presenter contract for checkout: the view asks the presenter for deduction info and
 * orders, and the presenter answers through the view's show callbacks.
 */
package com.valmelor.gamesdk.plugin.pay

import com.valmelor.gamesdk.PayRequest
import com.valmelor.gamesdk.plugin.pay.internal.DeductionInfo
import com.valmelor.gamesdk.plugin.pay.internal.Order

interface PayContract {

    interface Presenter {
        /**
         * PayActivity passes the amount in cents from PayRequest.
         */
        fun getDeductionInfo(amount: Int)

        fun order(payRequest: PayRequest, payPlatform: PayPlatform, deductionAmount: Float, useRechargeCard: Boolean)

        /**
         * Called from onDestroy so the presenter can release its work.
         */
        fun onClear()
    }

    interface View {
        fun showDeductionInfo(deductionInfo: DeductionInfo)

        fun showGetDeductionInfoFailed(error: String)

        fun showOrderFailed(errorCode: Int, error: String)

        fun showOrderSucceed(order: Order)
    }

}
