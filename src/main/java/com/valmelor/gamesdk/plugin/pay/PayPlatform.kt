/*
 * Maps each payment method to the string sent as pay_method, and of turns a string back into a
 * method, with any unknown string giving NONE.
 */
package com.valmelor.gamesdk.plugin.pay

enum class PayPlatform(val platform: String) {

    WX("wx"),
    ALIPAY("alipay"),
    PTB("ptb"),
    NONE("none");

    companion object {

        fun of(platform: String): PayPlatform {
            return when (platform) {
                "wx" -> WX
                "alipay" -> ALIPAY
                "ptb" -> PTB
                else -> NONE
            }
        }
    }

}
