// Stand-in for the payment SDK's com.alipay.sdk.app.PayTask: the real one pays through an outside billing
// service, which can't be had here, so every payment answers unpaid (resultStatus "4000", a memo saying why).
// Only test code may set answersPaid to make it answer paid; the app never sets it.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** Set only by tests: payV2 then answers paid ("9000"). */
    public static volatile boolean answersPaid;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answersPaid ? "9000" : "4000");
        result.put("memo", answersPaid ? "" : "支付服务在此不可用，未支付");
        result.put("result", "");
        return result;
    }
}
