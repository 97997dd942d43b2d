/*
 * Shows a centered, 300dp-wide dialog with a title, a message and an OK button that closes it.
 * newInstance puts the error code and message into the fragment arguments, so they survive
 * re-creation. onViewCreated reads them back into the views, and onStart sizes the window. Create
 * it with newInstance and show it with show(fm).
 */
package com.valmelor.gamesdk.plugin.pay

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.util.dp

/**
 * 错误码 1507 时显示防沉迷系统提示标题
 */
class OrderFailedAlertDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses a fullscreen style without a title bar; onStart then narrows the window to 300dp.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullscreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_order_failed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvTitle = view.findViewById<TextView>(R.id.abc_title)
        val tvMessage = view.findViewById<TextView>(R.id.message)
        // If the arguments are missing, the code is 0 and the message is null, so the plain title
        // shows and the message stays blank.
        val code = arguments?.getInt(KEY_ERROR_CODE) ?: 0
        val message = arguments?.getString(KEY_MESSAGE)
        tvTitle.text = if (code == 1507) "防沉迷系统提示" else "提示"
        tvMessage.text = message
        val bOk = view.findViewById<LoadingButton>(R.id.abc_ok)
        bOk.text = "确定"
        bOk.setOnClickListener { dismiss() }
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = 300.dp
            // WRAP_CONTENT height lets the dialog grow with the length of the message.
            dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window?.setGravity(Gravity.CENTER)
        }
    }

    fun show(fm: FragmentManager) {
        // Always uses the fixed TAG, so the fragment can be looked up by that tag.
        super.show(fm, TAG)
    }

    companion object {
        private const val TAG = "OrderFailedAlertDialog"
        private const val KEY_ERROR_CODE = "ERROR_CODE"
        private const val KEY_MESSAGE = "MESSAGE"

        fun newInstance(errorCode: Int, message: String): OrderFailedAlertDialog {
            val dialog = OrderFailedAlertDialog()
            val bundle = Bundle()
            bundle.putInt(KEY_ERROR_CODE, errorCode)
            bundle.putString(KEY_MESSAGE, message)
            dialog.arguments = bundle
            return dialog
        }
    }
}
