/*
 * Receives WeChat callback intents: onCreate and onNewIntent each pass the intent to take, then
 * finish at once. take registers this activity as handler with the pay API from NpfApp, so results
 * return through onResp, which forwards only pay-type PayResp answers to wechatAnswer.
 */
package com.obleria.npf

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信支付回调入口：把微信带回的 Intent 交给 NpfApp 的 pay 处理，支付结果转给 wechatAnswer。
 */
class WXPayEntry : Activity(), IWXAPIEventHandler {

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        take(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
        finish()
    }

    private fun take(i: Intent) {
        // 微信 app id 留空，不处理回调。
        if ("".isEmpty()) return
        // Any exception from handleIntent is swallowed, so a bad intent simply ends with finish.
        try {
            (application as NpfApp).pay.wechatApi().handleIntent(i, this)
        } catch (_: Exception) {
        }
    }

    override fun onResp(r: BaseResp) {
        if (r.type == ConstantsAPI.COMMAND_PAY_BY_WX && r is PayResp) {
            (application as NpfApp).pay.wechatAnswer(r)
        }
    }

    override fun onReq(r: BaseReq) {}
}
