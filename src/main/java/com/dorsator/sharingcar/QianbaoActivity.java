/*
 * Shows the user's wallet. It loads the balance and deposit from the server, switches between
 * three panels (first top-up, balance top-up and deposit), and sends the chosen amount to
 * PayActivity with a "kinds" code. onCreate finds the views, adds the click listeners and starts
 * initData. The response sets the shared fields currency_isone, deposit_isone and deposit, which
 * later clicks read, and then triggers giveInfo to add clickable promotion rows. The withdrawal
 * dialog posts the loaded deposit to the withdraw endpoint. The order methods fetch an order
 * string and run PayTask.payV2 on a worker thread, and mHandler receives the result and reloads
 * the wallet on status "9000".
 */
package com.dorsator.sharingcar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.dorsator.sharingcar.util.PayResult;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.dorsator.sharingcar.util.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class QianbaoActivity extends Activity {
    QianbaoActivity mContext;
    AsyncHttpClient client;
    RequestParams params;
    LinearLayout shouchong_layout, yue_layout, baozhengjin_layout;
    RelativeLayout yuechongzhi, baozhengjinchongzhi;
    TextView yuechongzhi_text, baozhengjinchongzhi_text, yue_text, baozhengjin_text;
    Button shouchong_btn, yuechongzhi_btn, baozhengjin_btn, tixian_btn;
    EditText yueshuru_et;
    LinearLayout back;
    /**
     * Raw deposit string from the last successful initData. It stays empty until then, and the
     * deposit handlers check for empty before calling Double.parseDouble on it.
     */
    String deposit = "";
    /**
     * These flags are copied from the server in initData and start at "0". Until data arrives, the
     * balance tab therefore treats the user as having both flags "0" and shows shouchong_layout.
     */
    String currency_isone = "0";
    String deposit_isone = "0";
    String Longitude = "";
    String Latitude = "";
    LinearLayout give_info;
    private GeocodeSearch geocodeSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qianbao_layout);
        getIntent();
        mContext = QianbaoActivity.this;
        back = findViewById(R.id.back);
        yue_layout = findViewById(R.id.chongzhi_layout);
        baozhengjin_layout = findViewById(R.id.baozhengjin_layout);
        shouchong_layout = findViewById(R.id.shouchong_layout);
        yue_text = findViewById(R.id.yue_text);
        baozhengjin_text = findViewById(R.id.baozhengjin_text);
        yuechongzhi = findViewById(R.id.yuechongzhi);
        yuechongzhi_text = findViewById(R.id.yuechongzhi_text);
        baozhengjinchongzhi = findViewById(R.id.baozhengjinchongzhi);
        baozhengjinchongzhi_text = findViewById(R.id.baozhengjinchongzhi_text);
        shouchong_btn = findViewById(R.id.shouchong_btn);
        yuechongzhi_btn = findViewById(R.id.chongzhi_btn);
        yueshuru_et = findViewById(R.id.jine_edit);
        baozhengjin_btn = findViewById(R.id.baozhengjin_btn);
        tixian_btn = findViewById(R.id.tixian_btn);
        give_info = findViewById(R.id.give_info);
        client = new AsyncHttpClient();
        params = new RequestParams();
        // The spinner is shown before the wallet request, and both the success and failure
        // callbacks of initData dismiss it.
        showProgressDialog();
        // The token is the stored "user_id" value, or an empty string if nothing is stored. Every
        // token sent from this screen reads the same key.
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        initData(params);
        // Balance tab: when both flags are "0" it shows the first top-up panel instead of the
        // balance panel. In every case it then styles this tab as selected and the deposit tab as
        // unselected.
        yuechongzhi_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currency_isone.equals("0") && deposit_isone.equals("0")) {
                    shouchong_layout.setVisibility(View.VISIBLE);
                    baozhengjin_layout.setVisibility(View.GONE);
                    yue_layout.setVisibility(View.GONE);
                } else {
                    shouchong_layout.setVisibility(View.GONE);
                    baozhengjin_layout.setVisibility(View.GONE);
                    yue_layout.setVisibility(View.VISIBLE);
                }
                yuechongzhi.setBackgroundResource(R.drawable.textview_bottom_border);
                baozhengjinchongzhi.setBackgroundColor(Color.parseColor("#ffffff"));
                yuechongzhi_text.setTextColor(Color.parseColor("#3D3D3D"));
                baozhengjinchongzhi_text.setTextColor(Color.parseColor("#BFBFBF"));
            }
        });
        // Deposit tab: initData clears this listener when the server returns both flags as "0".
        // After that response, this code runs only for other flag values or for taps made before
        // data loaded.
        baozhengjinchongzhi_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouchong_layout.setVisibility(View.GONE);
                yue_layout.setVisibility(View.GONE);
                baozhengjin_layout.setVisibility(View.VISIBLE);
                yuechongzhi.setBackgroundColor(Color.parseColor("#ffffff"));
                baozhengjinchongzhi.setBackgroundResource(R.drawable.textview_bottom_border);
                yuechongzhi_text.setTextColor(Color.parseColor("#BFBFBF"));
                baozhengjinchongzhi_text.setTextColor(Color.parseColor("#3D3D3D"));
                // Before initData fills deposit, only the panels switch. Parsing the empty string
                // below would throw NumberFormatException.
                if (deposit.equals("")) {
                    return;
                }
                // The button shows the shortfall to 1000 computed as a double. For example,
                // deposit "300" gives 1000 - 300.0 = 700.0, so the text contains "700.0". A
                // deposit of 1000 or more hides the button.
                if (Double.parseDouble(deposit) < 1000) {
                    baozhengjin_btn.setText("需补齐保证金" + (1000 - Double.parseDouble(deposit)) + "元");
                } else {
                    baozhengjin_btn.setVisibility(View.GONE);
                }
            }
        });
        yuechongzhi_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                baozhengjin_layout.setVisibility(View.GONE);
                // money stays 0 when the text is not a number. Non-numeric input therefore reaches
                // the same toast as empty, zero or negative input.
                double money = 0;
                try {
                    money = Double.parseDouble(yueshuru_et.getText().toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (yueshuru_et.getText().toString().equals("") || money <= 0) {
                    Toast.makeText(QianbaoActivity.this, "金额必须大于0", Toast.LENGTH_SHORT).show();
                } else {
                    //充值余额
                    Intent i = new Intent(mContext, PayActivity.class);
                    // kinds "1" is a balance top-up. The amount passed is the typed text as
                    // entered, not the parsed double. finish() removes the wallet from the back
                    // stack.
                    i.putExtra("kinds", "1");
                    i.putExtra("money", yueshuru_et.getText().toString());
                    startActivity(i);
                    finish();
                }
            }
        });
        baozhengjin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty deposit means initData has not succeeded, so the shortfall cannot be
                // computed here.
                if (deposit.equals("")) {
                    Toast.makeText(QianbaoActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                    return;
                }
                yue_layout.setVisibility(View.GONE);
                baozhengjin_layout.setVisibility(View.GONE);
                //充值保证金
                Intent i = new Intent(mContext, PayActivity.class);
                // kinds "2" carries 1000 minus the deposit as text; for example, deposit "300"
                // sends "700.0". The deposit tab hides this button when the deposit is 1000 or
                // more.
                i.putExtra("kinds", "2");
                i.putExtra("money", (1000 - Double.parseDouble(deposit)) + "");
                startActivity(i);
                finish();
            }
        });
        shouchong_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  //首次充值费用
                Intent i = new Intent(mContext, PayActivity.class);
                // kinds "3" always carries the fixed amount "1010", whatever the loaded figures
                // are.
                i.putExtra("kinds", "3");
                i.putExtra("money", "1010");
                startActivity(i);
                finish();
            }
        });
        tixian_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog quotes the currently loaded deposit. The request is built and
                // sent only when confirm is true, and this listener dismisses the dialog only in
                // that branch.
                new CommomDialog(QianbaoActivity.this, R.style.dialog, "提现后，保证金" + deposit + "元将于22个工作日（约30天）返回客户账户，是否确认提现？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            RequestParams params = new RequestParams();
                            params.put("token", SharedPrefrenceUtil.getString(QianbaoActivity.this, "user_id", ""));
                            // The whole deposit string is sent as the amount. It is empty if
                            // initData has not succeeded yet.
                            params.put("money", deposit);
                            params.put("type", "0");
                            client.post(QianbaoActivity.this, Const.SC_HOST + Const.SC_MONEYBAG_WITHDRAW, params, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    try {
                                        // On "200" the server's data string is toasted as the
                                        // message. The wallet figures on screen are not reloaded
                                        // after a withdrawal.
                                        if (response.getString("code").equals("200")) {//返回200 访问成功
                                            Toast.makeText(QianbaoActivity.this, response.getString("data"), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(QianbaoActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    Toast.makeText(QianbaoActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                                    super.onFailure(statusCode, headers, responseString, throwable);
                                }
                            });
                            // The dialog is dismissed as soon as the request is queued, before any
                            // response arrives.
                            dialog.dismiss();
                        }
                    }
                }).setTitle("提示").show();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Back always starts GerenActivity explicitly and finishes this screen, rather than returning
     * to whatever screen opened the wallet.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, GerenActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Posts the token to the wallet endpoint. It dismisses the spinner on every success or failure
     * callback and toasts the server msg when the code is not "200". On "200" it stores the flags
     * and deposit, picks the panel, fills the text views and then calls giveInfo. For example,
     * flags "1"/"1" with currency "50" and deposit "1000" show the balance panel, display 50 and
     * 1000, and hide the deposit button on the next deposit-tab tap.
     */
    void initData(RequestParams params) {
        client.post(this, Const.SC_HOST + Const.SC_MONEYBAG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                dissmissProgressDialog();
                try {
                    if (response.getString("code").equals("200")) {//返回200 访问成功
                        Log.d("钱包", response.toString());
                        JSONObject moneyObject = response.getJSONObject("data");
                        // The flags are stored before the branches so that the tab listeners use
                        // the server values from now on.
                        currency_isone = moneyObject.getString("currency_isone");
                        deposit_isone = moneyObject.getString("deposit_isone");
                        // Both "1" shows the balance panel. Both "0" shows the first top-up panel
                        // and disables the deposit tab by clearing its listener. Mixed values also
                        // show the first top-up panel but keep the deposit tab clickable.
                        if (moneyObject.getString("currency_isone").equals("1") && moneyObject.getString("deposit_isone").equals("1")) {
                            shouchong_layout.setVisibility(View.GONE);
                            yue_layout.setVisibility(View.VISIBLE);
                        } else if (moneyObject.getString("currency_isone").equals("0") && moneyObject.getString("deposit_isone").equals("0")) {
                            shouchong_layout.setVisibility(View.VISIBLE);
                            yue_layout.setVisibility(View.GONE);
                            baozhengjinchongzhi_text.setOnClickListener(null);
                        } else {
                            shouchong_layout.setVisibility(View.VISIBLE);
                            yue_layout.setVisibility(View.GONE);
                        }
                        yue_text.setText(moneyObject.getString("currency"));
                        // deposit keeps the raw string, and the deposit handlers parse it later. A
                        // missing key throws JSONException here, after the flags and panels above
                        // have already been set.
                        deposit = moneyObject.getString("deposit");
                        baozhengjin_text.setText(moneyObject.getString("deposit"));
                        // giveInfo is requested only after a "200" wallet response, so promotion
                        // rows never appear when the wallet load fails.
                        giveInfo();
                    } else {
                        Toast.makeText(QianbaoActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing or wrongly typed key ends the parse at that point. Values already
                    // assigned keep their new state, and the spinner is already dismissed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dissmissProgressDialog();
                Toast.makeText(QianbaoActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            // Failures that carry a JSON body are routed to the String overload, so they get the
            // same spinner dismissal and network toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Posts with no parameters. On "200", an empty data array adds one placeholder row to
     * give_info. Otherwise it adds one bold row per entry from its "money" and "cash" fields, and
     * a tap on that row calls fastPay with that entry's money. Any other code is ignored without a
     * message.
     */
    void giveInfo() {
        client.post(this, Const.SC_HOST + Const.SC_USER_GIVEINFO, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {//返回200 访问成功
                        JSONArray dataArray = response.getJSONArray("data");
                        if (dataArray.length() == 0) {
                            TextView showText = new TextView(mContext);
                            showText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                            showText.setTextColor(Color.parseColor("#0000ff"));
                            showText.setPadding(StringUtils.dip2px(mContext, 10),
                                    StringUtils.dip2px(mContext, 10),
                                    StringUtils.dip2px(mContext, 10),
                                    StringUtils.dip2px(mContext, 10));
                            showText.setText("暂无活动");
                            showText.setBackgroundResource(R.drawable.pay_border);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(StringUtils.dip2px(mContext, 30), 0, 0, 0);
                            showText.setLayoutParams(params);
                            give_info.addView(showText);
                        } else {
                            for (int i = 0; i < dataArray.length(); i++) {
                                // jo is final so the anonymous listener below may capture it.
                                final JSONObject jo = dataArray.getJSONObject(i);
                                TextView showText = new TextView(mContext);
                                showText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                                showText.setTypeface(Typeface.DEFAULT_BOLD);
                                showText.setTextColor(Color.parseColor("#C96E3B"));
                                showText.setPadding(StringUtils.dip2px(mContext, 5),
                                        StringUtils.dip2px(mContext, 5),
                                        StringUtils.dip2px(mContext, 5),
                                        StringUtils.dip2px(mContext, 5));

                                // Each row captures its own moneyStr, so taps pay the amount of
                                // their own entry. For example, an entry with money "500" and cash
                                // "50" shows a row for 500 plus 50, and a tap passes "500" to
                                // fastPay.
                                final String moneyStr = jo.getString("money");
                                showText.setText("▶▶ 充值" + jo.getString("money") + "元送" + jo.getString("cash") + "元");

                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                params.setMargins(StringUtils.dip2px(mContext, 30), 0, 0, 0);

                                showText.setLayoutParams(params);
                                give_info.addView(showText);

                                showText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        fastPay(moneyStr);
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(QianbaoActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Same hand-off as a typed balance top-up: kinds "1" with the promotion amount, then finish().
     */
    private void fastPay(String moneyStr) {
        Intent i = new Intent(mContext, PayActivity.class);
        i.putExtra("kinds", "1");
        i.putExtra("money", moneyStr);
        startActivity(i);
        finish();
    }

    /**
     * The worker threads set SDK_PAY_FLAG on their messages, but handleMessage does not check
     * msg.what and treats every message as a payment result.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    @SuppressLint("HandlerLeak")
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            payResult.getResult();
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                Toast.makeText(QianbaoActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                showProgressDialog();
                RequestParams params = new RequestParams();
                params.put("token", SharedPrefrenceUtil.getString(QianbaoActivity.this, "user_id", ""));
                initData(params);
            } else {
                Toast.makeText(QianbaoActivity.this, "支付失败" + resultStatus, Toast.LENGTH_SHORT).show();

            }
        }
    };
    /**
     * Order string from the most recent successful order request, read later by the worker thread.
     * All three order methods write this one field, so a later response overwrites an earlier one.
     */
    private String mOrderInfo = "";

    /**
     * Posts params to the given url and treats the "200" data string as the order to pay. It
     * starts PayTask on a worker thread, whose result goes to mHandler. A non-"200" code shows a
     * fixed failure toast instead of the server msg.
     */
    void walletOnce(RequestParams params, String url) {
        client.post(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {//返回200 访问成功
                        mOrderInfo = response.getString("data");
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(QianbaoActivity.this);
                                Map<String, String> result = alipay.payV2(mOrderInfo, true);
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };
                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else {
                        Toast.makeText(QianbaoActivity.this, "充值失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(QianbaoActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Follows the same flow as walletOnce, but it logs the order response and toasts the server
     * msg when the code is not "200".
     */
    void walletRecharge(RequestParams params, String url) {
        client.post(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {//返回200 访问成功
                        Log.d("OrderInfo", response.toString());
                        mOrderInfo = response.getString("data");
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(QianbaoActivity.this);
                                Map<String, String> result = alipay.payV2(mOrderInfo, true);
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };
                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else {
                        Toast.makeText(QianbaoActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(QianbaoActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, responseString, throwable);

            }
        });
    }

    /**
     * Identical to walletRecharge except that it does not log the response.
     */
    void walletRecharge2(RequestParams params, String url) {
        client.post(this, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {//返回200 访问成功
                        mOrderInfo = response.getString("data");
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(QianbaoActivity.this);
                                Map<String, String> result = alipay.payV2(mOrderInfo, true);
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };
                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else {
                        Toast.makeText(QianbaoActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(QianbaoActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, responseString, throwable);

            }
        });
    }

    /**
     * Latitude comes first, matching the LatLonPoint constructor order. The call returns at once,
     * and the result arrives later through the geocoder's asynchronous callback.
     */
    public void getLocation(double lat, double lon) {
        LatLonPoint latLonPoint = new LatLonPoint(lat, lon);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        geocodeSearch.getFromLocationAsyn(query);// 发起异步逆地理编码请求
    }

    /**
     * A single dialog instance is shared by every show and dismiss on this screen.
     */
    private ProgressDialog progDialog = null;// 加载时进度条

    /**
     * 隐藏进度框。
     */
    private void dissmissProgressDialog() {
        // The null check lets dismiss run safely even if the dialog was never shown.
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    private void showProgressDialog() {

        // The dialog is created on first use and then reused, so the show in onCreate and the one
        // after a successful payment configure the same instance. Because it is cancelable, the
        // user can close the spinner with back while the request keeps running.
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }
}
