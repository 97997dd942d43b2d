// Stand-in for iPaynow's SDK (billing, not served here): the receiver of a payment's answer.
package com.ipaynow.plugin.manager.route.impl

import com.ipaynow.plugin.manager.route.dto.ResponseParams

interface ReceivePayResult {
    fun onIpaynowTransResult(result: ResponseParams)
}
