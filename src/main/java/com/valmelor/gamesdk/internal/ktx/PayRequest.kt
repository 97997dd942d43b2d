package com.valmelor.gamesdk.internal.ktx

import com.google.gson.Gson
import com.valmelor.gamesdk.PayRequest

/**
 * Builds a PayRequest from the JSON that the host puts in the pay intent.
 */
fun PayRequest(json: String): PayRequest = Gson().fromJson(json, PayRequest::class.java)
