/*
 * Pays for the item given by the kinds and money extras. The pay button posts them, with the user
 * token, to the recharge endpoint. The order string in the reply goes to PayTask.payV2 on a new
 * thread, and the result map comes back through mHandler on the main thread. Only the status
 * "9000" counts as success, which leaves through onBackPressed to QianbaoActivity; any other
 * status keeps the page open so the user can tap pay again.
 */
package com.dorsator.sharingcar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dorsator.sharingcar.util.Const;
import com.dorsator.sharingcar.util.PayResult;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付页面：kinds 1余额充值 2保证金 3首次充值
 */
public class PayActivity extends AppCompatActivity {
    /**
     * Set as msg.what on the result message; handleMessage does not check it.
     */
    private static final int SDK_PAY_FLAG = 1;
    String kinds = "";
    String money = "";
    private String mOrderInfo = "";

    /**
     * Created during field initialization on the main thread, so its messages are handled there
     * and may update the UI.
     */
    @SuppressLint("HandlerLeak")
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            String resultStatus = payResult.getResultStatus();
            // TextUtils.equals is null-safe, so a missing status falls to the failure branch,
            // where the raw status is appended to the toast.
            if (TextUtils.equals(resultStatus, "9000")) {
                Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                Toast.makeText(PayActivity.this, "支付失败" + resultStatus, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_layout);
        kinds = getIntent().getStringExtra("kinds");
        money = getIntent().getStringExtra("money");
        // Any kinds other than "1" or "2", including a missing extra, is labelled 首次充值.
        String kindText = "1".equals(kinds) ? "余额充值" : "2".equals(kinds) ? "保证金" : "首次充值";
        ((TextView) findViewById(R.id.pay_kind)).setText("支付项目：" + kindText);
        ((TextView) findViewById(R.id.pay_money)).setText("支付金额：" + money + "元");
        findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recharge();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Both the system back key and the back button land here and open QianbaoActivity instead
        // of simply returning to the previous page.
        startActivity(new Intent(this, QianbaoActivity.class));
        finish();
    }

    void recharge() {
        RequestParams params = new RequestParams();
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        // kinds and money are sent exactly as received from the intent, and each tap posts a new
        // request.
        params.put("kinds", kinds);
        params.put("money", money);
        new AsyncHttpClient().post(this, Const.SC_HOST + Const.SC_WALLET_RECHARGE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        // Kept in a field so the pay thread reads the order string set by this
                        // reply.
                        mOrderInfo = response.getString("data");
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PayActivity.this);
                                // payV2 returns its result map directly, so the call blocks this
                                // worker thread rather than the UI.
                                Map<String, String> result = alipay.payV2(mOrderInfo, true);
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                // Hands the result map to the main-thread handler, because this
                                // runnable runs on the worker thread.
                                mHandler.sendMessage(msg);
                            }
                        };
                        // 必须异步调用
                        new Thread(payRunnable).start();
                    } else {
                        Toast.makeText(PayActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(PayActivity.this, Const.SC_NET_TXT, Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
}
