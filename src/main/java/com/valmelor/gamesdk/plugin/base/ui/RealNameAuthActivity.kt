/*
 * Shows a form for a real name and an ID number, posts them to the server's real-name endpoint and
 * ends the screen with the outcome. starter passes a type and a skippable flag through the intent.
 * onCreate records the reminder time and wires the skip and submit buttons. submit checks the
 * fields, sends the call through a ComponentPresenter and, on a code-0 answer that carries a
 * state, writes that state into the cached profile before finishing. onDestroy cancels any call
 * still in flight, so both callbacks check isCanceled before they touch the screen.
 */
package com.valmelor.gamesdk.plugin.base.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.internal.http.ApiResponse
import com.valmelor.gamesdk.internal.http.createHttpService
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.R
import com.valmelor.gamesdk.plugin.base.RealnameAuthState
import com.valmelor.gamesdk.plugin.base.ktx.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

internal interface RealnameAuthService {

    @FormUrlEncoded
    @POST("User/realname_auth")
    fun auth(
        @Field("realname") name: String,
        @Field("idcard") idNumber: String,
        @Field("type") type: Int
    ): Call<ApiResponse<RealnameAuthState>>
}

/**
 * Built lazily on the first submit, so baseUrl must be set by then; one instance serves every
 * screen.
 */
private val realnameAuthService by lazy { createHttpService(RealnameAuthService::class.java) }

/**
 * Asks the player for a real name and an ID number. Finishes with RESULT_OK once the server took
 * them, or on skip; back leaves RESULT_CANCELED.
 */
class RealNameAuthActivity : BaseActivity() {

    companion object {

        private const val KEY_TYPE = "TYPE"

        private const val KEY_SKIPPABLE = "SKIPPABLE"

        /**
         * Started for result, so the caller can react to the result code; type goes unchanged into
         * the form's type field.
         */
        fun starter(activity: Activity, type: Int, skippable: Boolean, requestCode: Int) {
            val intent = Intent(activity, RealNameAuthActivity::class.java)
                .putExtra(KEY_TYPE, type)
                .putExtra(KEY_SKIPPABLE, skippable)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private val mPresenter = ComponentPresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_realname_auth)
        // The reminder counts as shown now: grade 1 is not reminded again until tomorrow.
        Prefs.putLong("LAST_REMIND_REALNAME_AUTH_TIME", System.currentTimeMillis())

        val skip = findViewById<View>(R.id.skip)
        // A missing extra counts as skippable, so skip is hidden only when the caller passes
        // false.
        skip.visibility = if (intent.getBooleanExtra(KEY_SKIPPABLE, true)) View.VISIBLE else View.GONE
        skip.setOnClickListener {
            // Skip reports the same RESULT_OK as a successful submit; only the cached profile's
            // state tells them apart.
            setResult(Activity.RESULT_OK)
            finish()
        }
        findViewById<View>(R.id.submit).setOnClickListener { submit() }
    }

    private fun submit() {
        val name = findViewById<EditText>(R.id.realname).text.toString().trim()
        val idNumber = findViewById<EditText>(R.id.id_number).text.toString().trim()
        if (name.isEmpty() || idNumber.isEmpty()) {
            toast("请填写姓名和身份证号")
            return
        }

        // The call is registered before enqueue so that onDestroy can cancel it; a missing type
        // extra sends 0.
        mPresenter.superviseCall(realnameAuthService.auth(name, idNumber, intent.getIntExtra(KEY_TYPE, 0)))
            .enqueue(object : Callback<ApiResponse<RealnameAuthState>> {
                override fun onFailure(call: Call<ApiResponse<RealnameAuthState>>, tr: Throwable) {
                    // A call cancelled by onDestroy still lands in onFailure; this check keeps the
                    // toast off a closed screen.
                    if (!call.isCanceled) {
                        toast("网络连接失败，请稍后重试")
                    }
                }

                override fun onResponse(call: Call<ApiResponse<RealnameAuthState>>, resp: Response<ApiResponse<RealnameAuthState>>) {
                    if (call.isCanceled) {
                        return
                    }

                    val response = resp.body()
                    val state = response?.data
                    // A non-zero code and a missing body or data both fail here: a null body makes
                    // response?.code null, which is not 0. The server's message is shown if it has
                    // one, otherwise a generic retry toast.
                    if (response?.code != 0 || state == null) {
                        toast(response?.message.takeUnless { it.isNullOrEmpty() } ?: "服务器不稳定，请稍后重试")
                        return
                    }

                    // PayActivity reads the state from the cached profile next.
                    PluginCache.userProfileOrNull?.realnameAuthState = state
                    // Any returned state, PROCESSING included, finishes with RESULT_OK, and the
                    // caller then judges the state.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the tracked call once the activity is gone; this is the case the isCanceled
        // checks above handle.
        mPresenter.onClear()
    }
}
