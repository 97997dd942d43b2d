package com.valmelor.gamesdk.plugin.base.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * A Button that shows a loading text, and takes no clicks, between showLoading and hideLoading.
 */
class LoadingButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {

    private var mText: CharSequence? = null

    fun showLoading() {
        // Pair each call with hideLoading. The label saved here is what hideLoading restores.
        mText = text
        text = "加载中…"
        isEnabled = false
    }

    fun hideLoading() {
        // Without a prior showLoading, the text stays as it is.
        mText?.let { text = it }
        mText = null
        isEnabled = true
    }
}
