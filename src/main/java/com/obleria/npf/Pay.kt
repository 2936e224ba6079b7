/*
 * Runs payments requested as JSON commands through the WeChat or Alipay SDK and reports every
 * outcome as a JSON "result" message through report. command validates the request and dispatches
 * it. A WeChat request is held in sent until wechatAnswer arrives, or until resumed reports it as
 * pending after the user returns without an answer. Alipay runs on a worker thread and posts its
 * outcome to the main looper. A new command reports any waiting WeChat request as pending, and
 * commands fail with "busy" while an Alipay payment runs.
 */
package com.obleria.npf

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlin.concurrent.thread
import org.json.JSONObject

class Pay(
    private val ctx: Context,
    private val activity: () -> Activity?
) {
    /**
     * wechat is listed only when WECHAT_APPID is not empty; alipay is always listed.
     */
    val channels = listOfNotNull(
        WECHAT_APPID.takeIf { it.isNotEmpty() }?.let { "wechat" },
        "alipay"
    )

    // a WeChat request still waiting for its answer
    private class Sent(val order: String, var away: Boolean = false)
    private var sent: Sent? = null

    // set while an Alipay payment is running
    private var alipay = false

    // receives every payment result
    var report: ((JSONObject) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())

    /**
     * The error key is added only when an error is given, and the message is dropped if no report
     * callback is set.
     */
    private fun result(channel: String, order: String, result: String, error: String? = null) {
        val msg = JSONObject()
            .put("type", "result")
            .put("channel", channel)
            .put("order", order)
            .put("result", result)
        if (error != null) msg.put("error", error)
        report?.invoke(msg)
    }

    private fun result(channel: String, order: String, r: Pair<String, String?>) =
        result(channel, order, r.first, r.second)

    fun command(m: JSONObject) {
        val channel = m.optString("channel")
        // An order id with disallowed characters becomes an empty string, but it is still
        // reported.
        val order = order(m.optString("order"))
        val p = m.optJSONObject("params")
        when {
            // An unknown channel comes from the command itself, so at most 20 of its characters
            // are echoed back.
            channel !in channels -> result(channel.take(20), order, "fail", "channel")
            p == null -> result(channel, order, "fail", "params")
            alipay -> result(channel, order, "fail", "busy")
            else -> {
                // A waiting WeChat request is reported as pending before any new payment starts,
                // even an Alipay one.
                sent?.let {
                    sent = null
                    result("wechat", it.order, "fail", "pending")
                }
                if (channel == "wechat") wechat(order, p) else alipay(order, p)
            }
        }
    }

    private fun wechat(order: String, p: JSONObject) {
        // only orders made for our own app id
        if (p.optString("appid") != WECHAT_APPID) {
            return result("wechat", order, "fail", "params")
        }
        val api = wechatApi()
        if (!api.isWXAppInstalled) return result("wechat", order, "fail", "not_installed")
        // oldest WeChat API level accepted for payment
        if (api.wxAppSupportAPI < 0x22000001) return result("wechat", order, "fail", "unsupported")

        val req = PayReq().apply {
            appId = WECHAT_APPID
            partnerId = p.optString("partnerid")
            prepayId = p.optString("prepayid")
            packageValue = p.optString("package")
            nonceStr = p.optString("noncestr")
            timeStamp = p.optString("timestamp")
            sign = p.optString("sign")
            // comes back in the answer's extData
            extData = order
        }
        api.registerApp(WECHAT_APPID)
        // sent is set only when the SDK accepts the request, so a rejected request leaves nothing
        // waiting.
        if (!api.sendReq(req)) return result("wechat", order, "fail", "params")
        sent = Sent(order)
    }

    fun wechatApi(): IWXAPI = WXAPIFactory.createWXAPI(ctx, WECHAT_APPID, true)

    /**
     * Example: an answer with errCode -2 and an empty extData reports "cancel" for the waiting
     * request's order, or for an empty order if nothing is waiting.
     */
    fun wechatAnswer(r: PayResp) {
        // the order from the answer, else the one still waiting
        val order = order(
            r.extData?.takeIf { it.isNotEmpty() } ?: sent?.order.orEmpty()
        )
        sent = null
        result("wechat", order, wechatResult(r.errCode))
    }

    fun stopped() {
        // Marking away here means resumed acts only if the app actually left the foreground after
        // the request was sent.
        sent?.let { it.away = true }
    }

    fun resumed() {
        sent?.let { s ->
            if (!s.away) return
            // back from WeChat without an answer: after a second, report
            // the order as pending
            main.postDelayed({
                // The identity check skips this report if an answer or a newer request replaced
                // sent during the one-second wait, so no order is reported twice.
                if (sent === s) {
                    sent = null
                    result("wechat", s.order, "fail", "pending")
                }
            }, 1000)
        }
    }

    // the Alipay SDK blocks, so it runs on its own thread
    private fun alipay(order: String, p: JSONObject) {
        val info = p.optString("order_string")
        if (info.isEmpty()) return result("alipay", order, "fail", "params")
        // Without an activity the SDK cannot run, so the payment is reported as "busy".
        val a = activity() ?: return result("alipay", order, "fail", "busy")

        alipay = true
        thread(name = "alipay") {
            // An exception yields an empty status, which alipayResult maps to "alipay:" with no
            // digits.
            val status = try {
                PayTask(a).payV2(info, true)["resultStatus"].orEmpty()
            } catch (e: Exception) {
                ""
            }
            main.post {
                // The flag is cleared on the main looper, immediately before the result is
                // reported.
                alipay = false
                val (s, e) = alipayResult(status)
                result("alipay", order, s, e)
            }
        }
    }

    companion object {
        private const val WECHAT_APPID = ""

        // an order id of allowed characters, else empty
        fun order(s: String): String =
            if (s.matches(Regex("[A-Za-z0-9_.:|*@-]{1,64}"))) s else ""
        /**
         * Example: 0 gives "ok", -2 gives "cancel", and -1 gives "fail" with the error
         * "wechat:-1".
         */
        fun wechatResult(code: Int): Pair<String, String?> = when (code) {
            0 -> "ok" to null
            -2 -> "cancel" to null
            else -> "fail" to "wechat:$code"
        }

        /*
         * Maps an Alipay resultStatus to a result and error; unknown codes
         * keep up to eight of their digits.
         */
        fun alipayResult(status: String): Pair<String, String?> = when (status) {
            "9000" -> "ok" to null
            "6001" -> "cancel" to null
            "6002" -> "fail" to "network"
            "6004" -> "fail" to "pending"
            "8000" -> "fail" to "pending"
            else -> "fail" to
                "alipay:" + status.filter { it.isDigit() }.take(8)
        }
    }
}
