package com.valmelor.gamesdk.plugin.pay

// 支付宝
const val PAY_ALIPAY = 11
// 银行卡
const val PAY_BANKS = 54
// 平台币
const val PAY_PLATFORM_COIN = 44
// QQ钱包
const val PAY_QQ = 14
// 微信
const val PAY_WECHAT = 53
// 微信(H5)
const val PAY_WX_H5 = 59
// 微信(小程序)
const val PAY_WX_MINI = 58
