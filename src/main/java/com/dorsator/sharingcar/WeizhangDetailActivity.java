/*
 * Shows the detail of one record fetched by id (times, place, description, deducted points and
 * three fee amounts) and lets the user pay its total. onCreate reads the record id and a list type
 * from the launching Intent, builds one RequestParams holding the id and the stored token, and
 * hands it to initData, which posts it to the detail endpoint and fills the views. initData also
 * computes total_fee and adds it to the same params as "money", so the pay button's later post to
 * the pay endpoint carries id, token and money together. Leaving by back or after a successful
 * payment starts WeizhangActivity and finishes this screen.
 */
package com.dorsator.sharingcar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class WeizhangDetailActivity extends AppCompatActivity {

    /**
     * Passed on unchanged to WeizhangActivity when going back, so the list reopens with the same
     * type.
     */
    String type = "";
    String weizhangId = "";
    /**
     * Sum of the three fees rounded to two decimals; it stays 0.0 until the detail response
     * arrives, and the confirm dialog quotes whatever value it holds.
     */
    Double total_fee = 0.0;
    TextView time, state, car_num, weizhang_time, weizhang_dizhi, weizhang_data, weizhang_koufen, weizhang_jine, weizhang_latejine, weizhang_fuwujine, weizhang_heji,weizhang_tishi_text;
    TextView weizhang_confirm;

    View weizhang_tishi;
    LinearLayout back;

    /**
     * Shared request body: created in onCreate with id and token, extended with money by initData,
     * then reused as-is by the pay request.
     */
    RequestParams params;
    AsyncHttpClient client;
    private ProgressDialog progDialog = null;//进度条


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weizhangdetail_layout);
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        weizhangId = intent.getStringExtra("weizhangId");
        back = (LinearLayout) findViewById(R.id.back);
        time = (TextView) findViewById(R.id.time);
        state = (TextView) findViewById(R.id.state);
        car_num = (TextView) findViewById(R.id.weizhang_carnum);
        weizhang_time = (TextView) findViewById(R.id.weizhang_time);
        weizhang_dizhi = (TextView) findViewById(R.id.weizhang_dizhi);
        weizhang_data = (TextView) findViewById(R.id.weizhang_data);
        weizhang_koufen = (TextView) findViewById(R.id.weizhang_koufen);
        weizhang_jine = (TextView) findViewById(R.id.weizhang_jine);
        weizhang_latejine = (TextView) findViewById(R.id.weizhang_latejine);
        weizhang_fuwujine = (TextView) findViewById(R.id.weizhang_fuwujine);
        weizhang_heji = (TextView) findViewById(R.id.weizhang_heji);
        weizhang_confirm = (TextView) findViewById(R.id.weizhang_pay);
        weizhang_tishi_text = (TextView) findViewById(R.id.weizhang_tishi_text);
        weizhang_tishi = findViewById(R.id.weizhang_tishi);
        client = new AsyncHttpClient();
        params = new RequestParams();
        // The dialog is shown before the request; every outcome of initData (success, server
        // error, JSON error, network failure) dismisses it.
        showProgressDialog();
        params.put("id", weizhangId);
        // The token comes from the "user_id" preference, with an empty string when it is absent.
        params.put("token", SharedPrefrenceUtil.getString(WeizhangDetailActivity.this, "user_id", ""));
        initData(params);
        weizhang_confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The confirm dialog quotes total_fee from the last detail load. Only a confirm
                // press sends the payment, and the dialog is dismissed right after the post is
                // queued, before any response arrives.
                CommomDialog commomDialog = new CommomDialog(WeizhangDetailActivity.this, R.style.dialog, "支付金额￥" + total_fee + "元？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            client.post(WeizhangDetailActivity.this, Const.SC_HOST + Const.SC_BRULES_PAY, params, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    try {
                                        // On code "200" the user goes to WeizhangActivity with
                                        // type "1" rather than the type this screen received. Any
                                        // other code shows the server's msg and stays here.
                                        if (response.getString("code").equals("200")) {
                                            Toast.makeText(WeizhangDetailActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                                            Intent i=new Intent(WeizhangDetailActivity.this,WeizhangActivity.class);
                                            i.putExtra("type","1");
                                            startActivity(i);
                                            finish();
                                        } else {
                                            Toast.makeText(WeizhangDetailActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    Toast.makeText(WeizhangDetailActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                }
                            });
                            dialog.dismiss();
                        }
                    }
                }).setTitle("提示");
                commomDialog.show();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the on-screen back button through onBackPressed, so both ways out reopen
                // the list the same way.
                WeizhangDetailActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Replaces the default back behaviour: starts WeizhangActivity with the received type and
     * finishes, instead of just popping the stack.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(WeizhangDetailActivity.this, WeizhangActivity.class);
        i.putExtra("type", type);
        startActivity(i);
        finish();
    }

    /**
     * Fetches the record with the given params and updates every detail view; on success it also
     * decides whether payment is offered.
     */
    void initData(RequestParams params) {
        client.post(WeizhangDetailActivity.this, Const.SC_HOST + Const.SC_BRULES_DETAIL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        JSONObject jo = response.getJSONObject("data");
                        time.setText(jo.getString("created_time2"));
                        // Status "0" shows the red unhandled label; any other value shows the
                        // black handled label.
                        if (jo.getString("status").equals("0")) {
                            state.setText("未处理");
                            state.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            state.setText("已处理");
                            state.setTextColor(Color.parseColor("#000000"));
                        }
                        car_num.setText(jo.getString("brand_num"));
                        weizhang_time.setText(jo.getString("real_time"));
                        weizhang_dizhi.setText(jo.getString("area"));
                        weizhang_data.setText(jo.getString("behavior"));
                        weizhang_koufen.setText(jo.getString("deduct"));
                        weizhang_jine.setText(jo.getString("price") + " 元");
                        weizhang_latejine.setText(jo.getString("price2") + " 元");
                        weizhang_fuwujine.setText(jo.getString("price3") + " 元");
                        // Each fee string is parsed to a double, summed and rounded to cents.
                        // Prices 100, 5.5 and 20.123 give 125.623; times 100 is 12562.3;
                        // Math.round gives 12562; divided by 100.0 gives 125.62.
                        total_fee = Math.round((Double.parseDouble(jo.getString("price")) + Double.parseDouble(jo.getString("price2")) + Double.parseDouble(jo.getString("price3"))) * 100) / 100.0;
                        weizhang_heji.setText(total_fee + "");
                        // Adds the rounded total to the shared params so the pay request sends it
                        // as money.
                        params.put("money", total_fee);
                        // A deduct of 6 or more hides payment and shows the notice view, whatever
                        // the status. Below 6, payment is shown only while status is not "1".
                        // Example: deduct 3 with status "0" shows the button; deduct 6 with status
                        // "0" shows the notice.
                        if (Double.parseDouble(jo.getString("deduct")) >= 6) {
                            weizhang_confirm.setVisibility(View.GONE);
                            weizhang_tishi.setVisibility(View.VISIBLE);
                        } else {
                            if (jo.getString("status").equals("1")) {
                                weizhang_confirm.setVisibility(View.GONE);
                            } else {
                                weizhang_confirm.setVisibility(View.VISIBLE);
                            }
                            weizhang_tishi.setVisibility(View.GONE);
                        }
                        dissmissProgressDialog();
                    } else {
                        Toast.makeText(WeizhangDetailActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dissmissProgressDialog();
                Toast.makeText(WeizhangDetailActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            // Plain-text failure responses are forwarded to the JSON failure handler, so they also
            // dismiss the dialog and show the network toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * The null check covers a call before showProgressDialog has ever run.
     */
    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * Creates the dialog on first use only and reconfigures it on each call; setCancelable(false)
     * keeps the user from dismissing it while the request runs.
     */
    private void showProgressDialog() {
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }
}
