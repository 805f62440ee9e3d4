/*
 * Shows one order's details and lets the user pay for it. onCreate reads order_id, order_type and
 * type from the launching intent, posts them with the stored user_id as token to the order-info
 * endpoint, and getData fills the text views and car image from the JSON reply while a
 * non-cancelable spinner is on screen. When type is "0" a confirm button is shown. Confirming its
 * dialog calls orderpay, which posts the order id to the pay endpoint and on code "200" reopens
 * OrderListActivity with type "1". total_fee is shared state, written by the info reply and read
 * when the pay dialog text is built.
 */
package com.dorsator.sharingcar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class OrderDetailActivity extends AppCompatActivity {
    LinearLayout back;
    ImageView img;
    TextView cartype,carnum,carpower,juli,order_num,gettime,sentime,carlicheng,carshichang,jiage_g,jiage_f,mianpei,heji,confirm,tishi;
    ImageLoader loader;
    AsyncHttpClient client;

    String order_id = "";
    String order_type = "";
    String type = "";
    /**
     * Stays "" until the info request succeeds, so a pay dialog opened before then shows no
     * amount.
     */
    String total_fee = "";

    private BluetoothAdapter blueadapter;// 蓝牙适配器
    /**
     * Created lazily by showProgressDialog and reused for later shows.
     */
    private ProgressDialog progDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orderdetail_layout);



        Intent intent = getIntent();
        order_id = intent.getStringExtra("order_id");
        order_type = intent.getStringExtra("order_type");
        type = intent.getStringExtra("type");

        back = (LinearLayout) findViewById(R.id.back);
        img = (ImageView) findViewById(R.id.orderdetail_img);

        cartype = (TextView) findViewById(R.id.orderdetail_type);
        carnum = (TextView) findViewById(R.id.orderdetail_carnum);
        carpower = (TextView) findViewById(R.id.orderdetail_power);
        juli = (TextView) findViewById(R.id.orderdetail_juli);
        order_num = (TextView) findViewById(R.id.order_num);
        gettime = (TextView) findViewById(R.id.orderdetail_gettime);
        sentime = (TextView) findViewById(R.id.orderdetail_sendtime);
        carlicheng = (TextView) findViewById(R.id.orderdetail_licheng);
        carshichang = (TextView) findViewById(R.id.orderdetail_shichang);
        jiage_g = (TextView) findViewById(R.id.orderdetail_jiage_g);
        jiage_f = (TextView) findViewById(R.id.orderdetail_jiage_f);
        mianpei = (TextView) findViewById(R.id.orderdetail_jifei_mianpei);
        heji = (TextView) findViewById(R.id.orderdetail_jifei_heji);
        confirm = (TextView) findViewById(R.id.confirm);
        tishi = (TextView)findViewById(R.id.tishi);


        client = new AsyncHttpClient();
        loader = ImageLoader.getInstance();
        // Initialises the same singleton held in loader; it must be ready before displayImage runs
        // in the getData callback.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Only "0" shows the pay button and hint; any other value hides both.
        if(type.equals("0")){
            confirm.setVisibility(View.VISIBLE);
            tishi.setVisibility(View.VISIBLE);
        }else{
            confirm.setVisibility(View.GONE);
            tishi.setVisibility(View.GONE);
        }

        // Shown before the request; every outcome of getData (success, non-200 code, JSON error,
        // network failure) dismisses it.
        showProgressDialog();
        // getDefaultAdapter returns null on devices without Bluetooth, hence the null check before
        // isEnabled.
        blueadapter = BluetoothAdapter.getDefaultAdapter();
        if (blueadapter != null && blueadapter.isEnabled()) {
            blueadapter.disable();
        }
        RequestParams params = new RequestParams();
        // The token sent is the user_id kept in shared preferences, or "" if none was saved.
        params.put("token",SharedPrefrenceUtil.getString(OrderDetailActivity.this,"user_id",""));
        params.put("order_id",order_id);
        params.put("order_type",order_type);
        getData(params);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // total_fee is read at click time, so the amount shown is whatever the latest info
                // reply stored.
                new CommomDialog(OrderDetailActivity.this, R.style.dialog, "支付金额￥"+total_fee+"元？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        // Only a positive choice sends the payment request.
                        if (confirm) {
                            RequestParams params = new RequestParams();
                            params.put("token",SharedPrefrenceUtil.getString(OrderDetailActivity.this,"user_id",""));
                            params.put("order_id",order_id);
                            orderpay(params);
                            dialog.dismiss();
                        }
                    }
                }).setTitle("提示").show();

            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderDetailActivity.this.onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: a fresh OrderListActivity is started with the same
        // type and this activity finishes, rather than returning to whatever screen was below.
        Intent intent = new Intent(OrderDetailActivity.this,OrderListActivity.class);
        intent.putExtra("type",type);
        startActivity(intent);
        finish();
    }

    void getData(RequestParams params){
        client.post(this, Const.SC_HOST + Const.SC_ORDER_ORDERINFO, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The code is compared as a string; any other value shows the server's msg and
                    // leaves the fields empty.
                    if(response.getString("code").equals("200")){
                        JSONObject jo = response.getJSONObject("data");
                        JSONObject car = jo.getJSONObject("car");
                        // model "0" means automatic, any other value manual; site is the seat
                        // count, e.g. type "A", model "0", site "5" gives "A 自动档 (5座)".
                        cartype.setText(car.getString("type")+" "+(car.getString("model").equals("0")?"自动档":"手动档")+" ("+car.getString("site")+"座)");
                        carnum.setText(car.getString("brand_num"));
                        carpower.setText("约"+car.getString("power")+"%");

                        //剩余里程
                        Double road =Double.parseDouble(car.getString("road2"))*0.1;
                        // road holds road2 scaled by 0.1; this rounds it to two decimals, e.g.
                        // road2 "1234" gives 123.4, times 100 is 12340, divided by 100 gives
                        // 123.4, shown as "约123.4km".
                        float carll_float =  Math.round(road * 100) / 100.0F;
                        juli.setText("约"+carll_float+"km");

                        //时间戳转时间
                        long createdMillis = jo.getLong("created_time")*1000L;
                        // Both timestamps arrive in seconds and are turned into milliseconds for
                        // Date.
                        long updatedMillis = jo.getLong("updated_time")*1000L;
                        java.util.Date createdDate = new Date(createdMillis);
                        java.util.Date updatedDate = new Date(updatedMillis);
                        // Formatting uses the device's default time zone, so the same timestamp
                        // can show different clock times on different devices.
                        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String createdStr = sdf.format(createdDate);
                        String updatedStr = sdf.format(updatedDate);
                        gettime.setText(createdStr);
                        sentime.setText(updatedStr);

                        //总里程km
                        float cl_float = Math.round(Double.valueOf(Double.parseDouble(jo.getString("total_distance"))*0.1)*100)/100.0F;
                        // total_distance gets the same 0.1 scaling and two-decimal rounding as
                        // road2, e.g. "57" gives 5.7.
                        carlicheng.setText(cl_float+"");
                        //总时长
                        int cs = jo.getInt("total_time")/60;
                        // Integer division truncates, e.g. total_time 150 gives 2.
                        carshichang.setText(cs+"");
                        jiage_g.setText(jo.getString("price"));
                        jiage_f.setText(jo.getString("price2"));
                        mianpei.setText(jo.getString("safe_price"));
                        heji.setText(jo.getString("total_fee"));
                        // Kept for the pay confirmation dialog.
                        total_fee = jo.getString("total_fee");
                        loader.displayImage("http://"+car.getString("image"),img);
                        // Dismissed only after every field is set; if any key is missing, the
                        // JSONException path below dismisses instead.
                        dissmissProgressDialog();
                    }else{
                        dissmissProgressDialog();
                        Toast.makeText(OrderDetailActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dissmissProgressDialog();
                Toast.makeText(OrderDetailActivity.this,"当前网络连接异常，请检查网络后重试！",Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A reply whose body is not JSON is routed to the JSON overload, so the same
                // dismissal and toast apply; the cast selects that overload.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
    /**
     * Shows no spinner, and unlike getData it adds no handler for non-JSON failure bodies.
     */
    void orderpay(RequestParams params){
        client.post(this, Const.SC_HOST + Const.SC_USERCAR_ORDERPAY, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if(response.getString("code").equals("200")){
                        Toast.makeText(OrderDetailActivity.this,"支付成功",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(OrderDetailActivity.this,OrderListActivity.class);
                        // The list always opens with type "1" after payment, regardless of the
                        // type this screen was opened with.
                        intent.putExtra("type","1");
                        startActivity(intent);
                        finish();
                    }else{
                        Toast.makeText(OrderDetailActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(OrderDetailActivity.this,"当前网络连接异常，请检查网络后重试！",Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Safe to call before the dialog exists; it does nothing then.
     */
    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    private void showProgressDialog() {

        // The same dialog instance is reconfigured and shown again on later calls.
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        // The user cannot cancel it with back or an outside tap; only dissmissProgressDialog
        // closes it.
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();

    }
}
