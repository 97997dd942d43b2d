/*
 * Exposes one shared pay service instance, built on first use and then reused.
 */
package com.valmelor.gamesdk.plugin.pay.internal

import com.valmelor.gamesdk.internal.http.createHttpService

internal val httpApi by lazy { createHttpService(HttpService::class.java) }
