package com.valmelor.gamesdk.plugin.base

/**
 * Hands a plug-in's outcome to the host, which sets payListener.
 */
object PluginHostCompat {

    interface PayListener {
        /**
         * amount is in cents, as in PayRequest.
         */
        fun onPaySuccess(amount: Int)

        fun onPayFailed(error: String)
    }

    /**
     * While null, outcomes are dropped without error.
     */
    var payListener: PayListener? = null

    fun onPaySuccess(amount: Int) {
        payListener?.onPaySuccess(amount)
    }

    fun onPayFailed(error: String) {
        payListener?.onPayFailed(error)
    }
}
