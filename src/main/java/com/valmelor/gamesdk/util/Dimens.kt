package com.valmelor.gamesdk.util

import android.content.res.Resources

/**
 * Pixels for this many dp.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
