package com.valmelor.gamesdk.internal

import android.content.Context

/**
 * The SDK's SharedPreferences. The host sets context before any plug-in reads or writes.
 */
object Prefs {

    lateinit var context: Context

    /**
     * Fetched on each call, so any read before context is set throws.
     */
    private val prefs get() = context.getSharedPreferences("valmelor_gamesdk", Context.MODE_PRIVATE)

    /**
     * A key never written reads as 0.
     */
    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}
