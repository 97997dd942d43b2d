/*
 * Wraps a payment result map, copying its resultStatus, result and memo entries, and any missing
 * key leaves that field null.
 */
package com.valmelor.gamesdk.plugin.pay

internal class PayResult {

    val resultStatus: String?
    val result: String?
    val memo: String?

    constructor(rawResult: Map<String, String>) {
        this.resultStatus = rawResult["resultStatus"]
        this.result = rawResult["result"]
        this.memo = rawResult["memo"]
    }

    override fun toString(): String {
        return "PayResult(resultStatus=$resultStatus, result=$result, memo=$memo)"
    }

}
