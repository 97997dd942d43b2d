/*
 * Checks the real-name gate that PayActivity passes before pre-pay; the gate depends on the cached
 * profile's state and its reminder grade. openRealNameScreen takes the intent PayActivity started
 * for result and builds the form from it. receiveResult then hands the form's result back, as the
 * system would. Grade 1 depends on the time RealNameAuthActivity stores in Prefs, so an earlier
 * start the same day changes what the next start does.
 */
package com.valmelor.gamesdk.plugin.pay

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.RealnameAuthState
import com.valmelor.gamesdk.plugin.base.UserProfile
import com.valmelor.gamesdk.plugin.base.ui.RealNameAuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class RealNameGateTest : PayTestSupport() {

    private fun openRealNameScreen(pay: PayActivity): RealNameAuthActivity {
        // Fails if the pay screen started anything other than the real-name form for result.
        val started = shadowOf(pay).nextStartedActivityForResult
        assertEquals(RealNameAuthActivity::class.java.name, started.intent.component!!.className)
        return Robolectric.buildActivity(RealNameAuthActivity::class.java, started.intent).setup().get()
    }

    @Test
    fun gradeTwoPlayerVerifiesThenThePayScreenLoads() {
        PluginCache.userProfileOrNull = UserProfile(realnameAlertGrade = 2)
        // The server answers VERIFIED, which the form writes into the cached profile.
        answers["/User/realname_auth"] = ok("\"VERIFIED\"")
        answers["/Pay/pre_pay"] = ok("""{"can_cancel_money":1.5,"spend_amount":150}""")
        val pay = start()
        val auth = openRealNameScreen(pay)
        assertEquals(View.VISIBLE, auth.findViewById<View>(R.id.skip).visibility)
        auth.findViewById<EditText>(R.id.realname).setText("张三")
        auth.findViewById<EditText>(R.id.id_number).setText("110101199001011234")
        auth.findViewById<View>(R.id.submit).performClick()

        val (path, body) = request()
        assertEquals("/User/realname_auth", path)
        // This gate sends type 3 along with the trimmed name and ID number.
        assertEquals(mapOf("realname" to "张三", "idcard" to "110101199001011234", "type" to "3"), form(body))
        waitUntil { auth.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        assertTrue(PluginCache.userProfile.isRealnameAuth)

        // The pay screen requests pre-pay only after this result comes back.
        shadowOf(pay).receiveResult(auth.intent, Activity.RESULT_OK, null)
        assertEquals("/Pay/pre_pay", request().first)
        waitUntil { pay.findViewById<View>(R.id.pay_content).visibility == View.VISIBLE }
    }

    @Test
    fun gateBranches() {
        // A verification in progress refuses the payment.
        PluginCache.userProfileOrNull = UserProfile(RealnameAuthState.PROCESSING, 2)
        // PROCESSING closes the screen at once with a toast, and the host hears the real-name
        // failure.
        assertTrue(start().isFinishing)
        assertEquals("您的实名信息正在认证中", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("需要实名认证"), heard)

        // Grade 1: the first start of the day shows the screen, the next one goes straight to pay.
        PluginCache.userProfileOrNull = UserProfile(realnameAlertGrade = 1)
        openRealNameScreen(start())
        // The second start on the same day opens no form and goes straight to pre-pay, because of
        // the time stored by the first form.
        assertNull(shadowOf(start()).nextStartedActivityForResult)
        assertEquals("/Pay/pre_pay", request().first)

        // Grade 3 may not be skipped; an empty field sends nothing.
        PluginCache.userProfileOrNull = UserProfile(realnameAlertGrade = 3)
        val pay = start()
        val auth = openRealNameScreen(pay)
        // At grade 3 the skip button is hidden.
        assertEquals(View.GONE, auth.findViewById<View>(R.id.skip).visibility)
        auth.findViewById<View>(R.id.submit).performClick()
        // An empty form only toasts and sends nothing.
        assertEquals("请填写姓名和身份证号", ShadowToast.getTextOfLatestToast())

        // Still in progress when the screen returns: the payment fails.
        answers["/User/realname_auth"] = ok("\"PROCESSING\"")
        auth.findViewById<EditText>(R.id.realname).setText("李四")
        auth.findViewById<EditText>(R.id.id_number).setText("110101199001011234")
        auth.findViewById<View>(R.id.submit).performClick()
        assertEquals("/User/realname_auth", request().first)
        waitUntil { auth.isFinishing }
        // A PROCESSING answer still finishes the form with RESULT_OK. The pay screen then reads
        // the profile, reports the failure to the host and sends no pre-pay.
        shadowOf(pay).receiveResult(auth.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("需要实名认证", "需要实名认证"), heard)
        assertTrue(pay.isFinishing && requests.isEmpty())
    }
}
