/*
 * Stand-in for the Alipay SDK's PayTask (a billing service that no registry here serves), with only
 * what Pay.kt calls. It never pays: every payment comes back as cancelled by the user (6001).
 */
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {}

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "unpaid");
        return result;
    }
}
