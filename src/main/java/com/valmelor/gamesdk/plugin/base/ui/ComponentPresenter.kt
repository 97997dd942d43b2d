package com.valmelor.gamesdk.plugin.base.ui

import retrofit2.Call

/**
 * Keeps the calls a presenter makes, so that onClear cancels them when its screen goes away.
 */
open class ComponentPresenter {

    private val mCalls = mutableListOf<Call<*>>()

    /**
     * Returns the call so it can be enqueued in the same expression.
     */
    fun <T> superviseCall(call: Call<T>): Call<T> {
        mCalls.add(call)
        return call
    }

    /**
     * Cancelled calls still reach their callbacks, which must check isCanceled.
     */
    open fun onClear() {
        mCalls.forEach { it.cancel() }
        mCalls.clear()
    }
}
