/*
 * Checkout screen for the game SDK. It builds a PayRequest from JSON in the intent extras and
 * checks real-name auth state, then asks the presenter for deduction info before showing the
 * price. The user picks WeChat or Alipay and may tick a deduction box, and the presenter places
 * the order. The order reply sends control to the WeChat H5 helper, to Alipay, or straight to
 * success for platform currency. Most outcomes end in onPaySuccess, onPayFailed or onPayCancel,
 * which report to PluginHostCompat and finish the activity.
 */
package com.valmelor.gamesdk.plugin.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import com.ipaynow.plugin.api.IpaynowPlugin
import com.ipaynow.plugin.manager.route.dto.ResponseParams
import com.ipaynow.plugin.manager.route.impl.ReceivePayResult
import com.valmelor.gamesdk.PayRequest
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.internal.ktx.PayRequest
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.base.RealnameAuthState
import com.valmelor.gamesdk.plugin.base.ktx.isInstalledApp
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.plugin.base.ui.BaseActivity
import com.valmelor.gamesdk.plugin.base.ui.RealNameAuthActivity
import com.valmelor.gamesdk.plugin.base.userRealnameAuthState
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.plugin.pay.internal.DeductionInfo
import com.valmelor.gamesdk.plugin.pay.internal.Order

class PayActivity : BaseActivity(), PayContract.View {

    companion object {

        /**
         * Extra key whose JSON string onCreate turns into the PayRequest.
         */
        private const val KEY_PAY_REQUEST_JSON = "PAY_REQUEST_JSON"

        private const val TAG = "PaymentActivity"

        /**
         * Request code that onActivityResult matches to the RealNameAuthActivity result.
         */
        private const val RC_REALNAME_AUTH = 222
    }

    private lateinit var mPayRequest: PayRequest
    /**
     * Amount in yuan taken off the price when the deduction box is checked. showDeductionInfo sets
     * it, and startOrder sends it as deductionAmount when no recharge card is usable.
     */
    private var mOffsetAmount = 0F
    /**
     * Only used to fill the deduction-amount label.
     */
    private var mDeductPlatformCurrency = 0F
    /**
     * When true and the box is checked, startOrder asks to use the recharge card and sends a zero
     * amount.
     */
    private var mHasRechargeCard = false
    /**
     * Starts as WX to match the radio button that setupViews checks by default.
     */
    private var mSelectedPayPlatform = PayPlatform.WX

    private lateinit var mPresenter: PayContract.Presenter

    private lateinit var mPayContent: View

    private lateinit var mLoadingIndicator: View

    /**
     * Set once WeChat has been launched, so that returning to this activity in onResume starts the
     * helper's timeout task.
     */
    private var mStartedWeChatPay = false
    private var wxH5PayHelper: WeChatH5PayHelper? = null

    private lateinit var mPayBtn: LoadingButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extras bundle or JSON reports failure and finishes before any view or the
        // presenter is set up.
        val extras = intent.extras
        if (extras == null) {
            onPayFailed("PayRequest is null.")
            return
        }

        val requestJson = extras.getString(KEY_PAY_REQUEST_JSON, null)
        if (requestJson == null) {
            onPayFailed("PayRequest is null.")
            return
        }

        mPayRequest = PayRequest(requestJson)

        setContentView(R.layout.activity_pay)
        setupViews()

        // The presenter is created before the auth check because every later branch and
        // onActivityResult use it. A processing auth state fails at once. A needed reminder opens
        // the auth screen, which resumes in onActivityResult. Otherwise deduction info is
        // requested directly.
        mPresenter = PayPresenter(this)
        /**
         * 根据实名状态判断是否需要弹出实名提示
         */
        if (userRealnameAuthState == RealnameAuthState.PROCESSING) {
            // 实名信息正在认证中
            toast("您的实名信息正在认证中")
            onPayFailed("需要实名认证")
            return
        } else if (shouldRemindRealnameAuth()) {
            // 需要弹实名提示
            RealNameAuthActivity.starter(
                this,
                3,
                PluginCache.userProfile.realnameAlertGrade != 3,
                RC_REALNAME_AUTH
            )
        } else {
            // 无需弹实名提示
            mPresenter.getDeductionInfo(mPayRequest.amount)
        }

        // 注册支付插件
        registerPayPlugin()
    }

    /**
     * Returns false with no cached profile or an authenticated user. Grade 1 reminds only if the
     * stored last-reminder time is not today, grades 2 and 3 always remind, and any other grade
     * never does.
     */
    private fun shouldRemindRealnameAuth(): Boolean {
        val profile = PluginCache.userProfileOrNull ?: return false
        if (profile.isRealnameAuth) {
            return false
        }
        return when (profile.realnameAlertGrade) {
            1 -> !DateUtils.isToday(Prefs.getLong("LAST_REMIND_REALNAME_AUTH_TIME"))
            2, 3 -> true
            else -> false
        }
    }

    /**
     * Only RESULT_OK from the auth screen moves on; any other result is not handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_REALNAME_AUTH && resultCode == Activity.RESULT_OK) {
            // Auth state is checked again because the user may have submitted details that are
            // still under review.
            if (userRealnameAuthState == RealnameAuthState.PROCESSING) {
                onPayFailed("需要实名认证")
            } else {
                mPresenter.getDeductionInfo(mPayRequest.amount)
            }
        }
    }

    /**
     * Back is treated as a cancel, so the host gets a result before the screen closes.
     */
    override fun onBackPressed() {
        onPayCancel()
    }

    private fun setupViews() {
        // 获取数据中
        mPayContent = findViewById(R.id.pay_content)
        mLoadingIndicator = findViewById(R.id.loading_indicator)

        // 扣款方式选择
        val deductionCb = findViewById<CheckBox>(R.id.deduction_cb)
        // Recomputes from the full price each time. The amount is in cents, so 1000 cents with a
        // 3.0 offset shows 7.0 when checked and 10.0 when unchecked.
        deductionCb.setOnCheckedChangeListener { _, isChecked ->
            val amount = mPayRequest.amount / 100F
            val realPayAmount = if (isChecked) amount.minus(mOffsetAmount) else amount
            updateRealPayAmount(realPayAmount)
        }
        // Tapping the whole row toggles the box, which fires the listener above.
        findViewById<View>(R.id.deduction_layout).setOnClickListener { deductionCb.toggle() }

        // 应用支付方式选择(默认微信)
        val paymentSelector = findViewById<RadioGroup>(R.id.payment_selector)
        paymentSelector.check(R.id.wx_payment)
        // An unknown id maps to NONE, which startOrder rejects with a toast.
        paymentSelector.setOnCheckedChangeListener { _, checkedId ->
            mSelectedPayPlatform = when (checkedId) {
                R.id.wx_payment -> PayPlatform.WX
                R.id.zfb_payment -> PayPlatform.ALIPAY
                else -> PayPlatform.NONE
            }
        }

        // 支付 Button
        mPayBtn = findViewById(R.id.pay)
        mPayBtn.setBackgroundResource(R.drawable.btn_pay)
        mPayBtn.setOnClickListener { startOrder() }

        // 关闭 Button
        findViewById<View>(R.id.abc_close).setOnClickListener { onPayCancel() }
    }

    override fun onResume() {
        super.onResume()
        if (mStartedWeChatPay) {
            // Timing starts only after the user comes back from WeChat, not while WeChat is in
            // front.
            wxH5PayHelper?.startTimeoutTask()
        }
    }

    /**
     * The presenter is cleared only if onCreate got far enough to create it. The Ipaynow plugin is
     * told about the destroy on every path.
     */
    override fun onDestroy() {
        super.onDestroy()
        wxH5PayHelper?.destroy()
        if (::mPresenter.isInitialized) {
            mPresenter.onClear()
        }
        IpaynowPlugin.getInstance().onActivityDestroy()
    }

    /**
     * Closes without calling PluginHostCompat, so the host gets no pay result on this path.
     */
    override fun showGetDeductionInfoFailed(error: String) {
        toast(error)
        finish()
    }

    override fun showDeductionInfo(deductionInfo: DeductionInfo) {
        // 数据获取完成
        mLoadingIndicator.visibility = View.GONE
        mPayContent.visibility = View.VISIBLE

        // When usableRechargeCard is 1, the offset and the displayed deduction are both
        // deductPlatformCurrency. Otherwise the offset comes from offsetAmount. mHasRechargeCard
        // comes from the separate isRechargeCardUsable flag.
        if (deductionInfo.usableRechargeCard == 1) {
            mOffsetAmount = deductionInfo.deductPlatformCurrency
            mDeductPlatformCurrency = deductionInfo.deductPlatformCurrency
        } else {
            mOffsetAmount = deductionInfo.offsetAmount
            mDeductPlatformCurrency = deductionInfo.deductPlatformCurrency
        }
        mHasRechargeCard = deductionInfo.isRechargeCardUsable

        findViewById<TextView>(R.id.product_describe).text = mPayRequest.productDesc
        val payAmount = mPayRequest.amount / 100F
        findViewById<TextView>(R.id.pay_amount).text = payAmount.toString()
        val offsetAmountTv = findViewById<TextView>(R.id.offset_amount)
        val deductPlatformCurrencyTv = findViewById<TextView>(R.id.deduct_platform_currency)
        // 充值卡可用时显示充值卡抵扣文案，否则显示抵扣金额文案
        val hintResId = if (deductionInfo.isRechargeCardUsable) R.string.fmt_recharge_card_deduction else R.string.fmt_offset_amount
        offsetAmountTv.text = getString(hintResId, mOffsetAmount)
        deductPlatformCurrencyTv.text = getString(R.string.fmt_deduction_amount, mDeductPlatformCurrency)
        // The starting button price assumes the deduction, for example 6.0 - 1.5 = 4.5, whatever
        // the box's first state is.
        updateRealPayAmount(payAmount - mOffsetAmount)
    }

    /**
     * The screen stays open after the dialog, so the user can change options and order again.
     */
    override fun showOrderFailed(errorCode: Int, error: String) {
        mPayBtn.hideLoading()

        OrderFailedAlertDialog.newInstance(errorCode, error)
                .show(supportFragmentManager)
    }

    /**
     * The server's payPlatform string, not the user's radio choice, decides how payment goes on.
     */
    override fun showOrderSucceed(order: Order) {
        mPayBtn.hideLoading()
        val payPlatform = order.payPlatform
        if (payPlatform.isNullOrEmpty()) {
            onPayFailed("支付失败")
            return
        }

        when (PayPlatform.of(payPlatform)) {
            // PTB needs no external app, because the order was settled from the player's platform
            // currency.
            PayPlatform.PTB -> {
                // 已从玩家平台币中扣除
                onPaySuccess()
            }
            PayPlatform.WX -> startPayingWithWxH5(order.data, order.orderId)
            PayPlatform.ALIPAY -> startPayingWithZfb(order.data)
            else -> onPayFailed("不支持的支付方式")
        }
    }

    private fun startPayingWithZfb(data: String) {
        // Alipay callbacks map to failure, cancel and success in that order.
        startAliPay(
            this,
            data,
            { onPayFailed("unknown") },
            { onPayCancel() },
            { onPaySuccess() }
        )
    }

    private fun startPayingWithWx(data: String?) {
        IpaynowPlugin.getInstance().pay(data)
    }

    private fun startPayingWithWxH5(data: String, orderId: String) {
        // The helper is kept in a field so onResume can start its timeout and onDestroy can
        // release it.
        val helper = WeChatH5PayHelper(this, orderId)
        this.wxH5PayHelper = helper
        helper.setResultCallback(object : WeChatH5PayHelper.ResultCallback {
            override fun onPullWeChatSucceed() {
                mStartedWeChatPay = true
            }

            override fun onWeChatPaySucceed() {
                onPaySuccess()
            }

            override fun onWeChatPayCanceled() {
                onPayFailed("微信支付取消")
            }

            override fun onWeChatPayFailed() {
                // The helper's failure callback is reported to the host as a WeChat launch
                // timeout.
                onPayFailed("拉起微信支付超时")
            }
        })
        wxH5PayHelper?.pay(data)
    }

    private fun updateRealPayAmount(amount: Float) {
        // Negative results are clamped to zero, so a 5.0 price with an 8.0 offset shows 0.0.
        val realPayAmount = if (amount > 0) amount else 0F
        mPayBtn.setText(getString(R.string.fmt_pay_now, realPayAmount))
    }

    private fun startOrder() {
        if (mSelectedPayPlatform == PayPlatform.NONE) {
            toast("请选择支付方式")
            return
        }

        if (mSelectedPayPlatform == PayPlatform.WX && !isWeChatInstalled()) {
            toast("微信APP未安装")
            return
        }

        // Checked with a usable recharge card sends useRechargeCard=true and amount 0. Checked
        // without a card sends mOffsetAmount. Unchecked sends 0 and false.
        val deductionCb = findViewById<CheckBox>(R.id.deduction_cb)
        // 是否有勾选使用平台币
        val usePlatCur = deductionCb.isChecked

        // 使用平台币扣款
        var deductionAmount = 0F
        // 使用充值券扣款(默认不使用)
        var isUseVoucher = false

        if (usePlatCur) {
            if (mHasRechargeCard) {
                // 有充值卡则默认使用充值卡
                isUseVoucher = true
            } else {
                // 没有充值卡则使用平台币扣款
                deductionAmount = mOffsetAmount
            }
        }

        // The spinner stays until showOrderFailed or showOrderSucceed hides it.
        mPayBtn.showLoading()
        mPresenter.order(mPayRequest, mSelectedPayPlatform, deductionAmount, isUseVoucher)
    }

    private fun onPayCancel() {
        // Cancellation reaches the host through its failure callback with a fixed message.
        PluginHostCompat.onPayFailed("取消支付")
        finish()
    }

    private fun onPayFailed(error: String) {
        PluginHostCompat.onPayFailed(error)
        finish()
    }

    private fun onPaySuccess() {
        PluginHostCompat.onPaySuccess(mPayRequest.amount)
        finish()
    }

    // 注册支付插件
    private fun registerPayPlugin() {
        // The plugin is bound to this activity, and its receiver maps code 00 to success, 01 to
        // failure with respMsg, 02 to cancel, and any other code to an unknown failure.
        IpaynowPlugin.getInstance().init(this).setMiniProgramEnv(0)
        IpaynowPlugin.getInstance().setCallResultReceiver(object : ReceivePayResult {
            override fun onIpaynowTransResult(result: ResponseParams) {
                when (result.respCode) {
                    "00" -> onPaySuccess()
                    "01" -> onPayFailed(result.respMsg) // 支付失败
                    "02" -> onPayCancel()
                    else -> onPayFailed("unknown") // 未知错误
                }
            }
        })
    }

    /**
     * Checks by WeChat's package name through isInstalledApp.
     */
    private fun isWeChatInstalled(): Boolean = isInstalledApp("com.tencent.mm")

}
