// Stand-in for iPaynow's SDK, which is billing and not served here. It takes no payment: every pay
// answers the receiver with respCode "02" (cancelled).
package com.ipaynow.plugin.api

import android.content.Context
import com.ipaynow.plugin.manager.route.dto.ResponseParams
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult

class IpaynowPlugin private constructor() {

    private var receiver: ReceivePayResult? = null

    fun init(context: Context): IpaynowPlugin = this

    fun setMiniProgramEnv(env: Int): IpaynowPlugin = this

    fun setCallResultReceiver(receiver: ReceivePayResult): IpaynowPlugin {
        this.receiver = receiver
        return this
    }

    /**
     * Ignores data, unlike iPaynow, whose pay starts a payment.
     */
    fun pay(data: String?) {
        receiver?.onIpaynowTransResult(ResponseParams("02", "unpaid"))
    }

    fun onActivityDestroy() {
        receiver = null
    }

    companion object {
        private val instance = IpaynowPlugin()

        @JvmStatic
        fun getInstance(): IpaynowPlugin = instance
    }
}
