// Stand-in for iPaynow's SDK (billing, not served here): the answer handed to ReceivePayResult.
package com.ipaynow.plugin.manager.route.dto

class ResponseParams(val respCode: String, val respMsg: String)
