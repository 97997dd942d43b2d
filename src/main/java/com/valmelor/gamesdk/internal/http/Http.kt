package com.valmelor.gamesdk.internal.http

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The game server's address. The host sets it before the first call; services are built with it.
 */
lateinit var baseUrl: String

/**
 * A Retrofit service on baseUrl whose callbacks run on the main thread.
 */
fun <T> createHttpService(service: Class<T>): T = Retrofit.Builder()
    .baseUrl(baseUrl)
    .addConverterFactory(GsonConverterFactory.create())
    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
    .build()
    .create(service)

/**
 * The server's envelope: code 0 is success, any other code comes with message.
 */
data class ApiResponse<T>(
    val code: Int = 0,
    val message: String = "",
    val data: T? = null,
)

/**
 * A call's outcome: Success carries the data, and Error carries a message and a code.
 */
sealed class ApiResult<out T> {

    class Success<T>(val data: T) : ApiResult<T>()

    // code is -1 unless the caller passes one.
    class Error(val error: String, val code: Int = -1) : ApiResult<Nothing>()

    class Nil : ApiResult<Nothing>()
}
