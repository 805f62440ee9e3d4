/*
 * Shows the details of one car named by the "carId" intent extra. It loads them with a POST that
 * sends the stored "user_id" preference as the token, plus the id. The load's success handler
 * fills the text views, keeps the route strings and car type name in fields, and picks which of
 * the two action buttons to show from "status" and "run_type". Each button sends its own POST
 * through carup or cardown, and on a "200" code switches the label and buttons locally without
 * reloading. The shared progress dialog is shown before every request, and every handler branch
 * dismisses it.
 */
package com.dorsator.sharingcar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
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

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class MycardetailActivity extends AppCompatActivity {
    /**
     * Car id from the launching intent, sent as "id" in all three requests; getStringExtra
     * replaces the empty default with null when the extra is absent.
     */
    String carId = "";
    LinearLayout back;
    TextView confirm_up;
    TextView confirm_down;
    /**
     * Created lazily by showProgressDialog and reused, so the load and both button actions share
     * one dialog.
     */
    private ProgressDialog progDialog = null;//进度框
    AsyncHttpClient client;
    TextView mycardetail_state;
    TextView mycardetail_type;
    TextView mycardetail_carnum;
    TextView mycardetail_power;
    TextView mycardetail_juli;
    LinearLayout mycar_weizhi;
    TextView mycardetail_licheng;
    TextView mycardetail_shichang;
    TextView mycardetail_heji;
    ImageView mycardetail_img;
    TextView now_date;
    ImageLoader loader;
    /**
     * These three are filled only by a successful load and read by the location click, so a tap
     * before the load finishes sends empty strings to the map screen.
     */
    String points = "";
    String points2 = "";
    String carType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycardetail_layout);
        carId = getIntent().getStringExtra("carId");
        back = (LinearLayout) findViewById(R.id.back);
        confirm_up = (TextView) findViewById(R.id.confirm_up);
        confirm_down = (TextView) findViewById(R.id.confirm_down);
        mycardetail_state = (TextView) findViewById(R.id.mycardetail_state);
        mycardetail_type = (TextView) findViewById(R.id.mycardetail_type);
        mycardetail_carnum = (TextView) findViewById(R.id.mycardetail_carnum);
        mycardetail_power = (TextView) findViewById(R.id.mycardetail_power);
        mycardetail_juli = (TextView) findViewById(R.id.mycardetail_juli);
        mycar_weizhi = (LinearLayout) findViewById(R.id.mycar_weizhi);
        mycardetail_licheng = (TextView) findViewById(R.id.mycardetail_licheng);
        mycardetail_shichang = (TextView) findViewById(R.id.mycardetail_shichang);
        mycardetail_heji = (TextView) findViewById(R.id.mycardetail_heji);
        mycardetail_img = (ImageView) findViewById(R.id.mycardetail_img);
        now_date = (TextView) findViewById(R.id.now_date);
        // The pattern puts the Chinese year, month and day markers after each number;
        // SimpleDateFormat uses the device's default locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日");
        now_date.setText(df.format(new Date()));
        client = new AsyncHttpClient();
        loader = ImageLoader.getInstance();
        // The loader field holds the same singleton that is initialised here, so displayImage in
        // the load handler uses this default configuration.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        RequestParams params = new RequestParams();
        // The token is the "user_id" preference, or an empty string if it was never stored.
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        params.put("id", carId);
        // Shown before the request starts; only the request's handlers dismiss it, and the dialog
        // cannot be cancelled by the user.
        showProgressDialog();

        initData(params);
        confirm_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fresh params are built on every click, so the current preference value is read
                // at click time.
                RequestParams params = new RequestParams();
                params.put("token", SharedPrefrenceUtil.getString(MycardetailActivity.this, "user_id", ""));
                params.put("id", carId);
                showProgressDialog();
                carup(params);
            }
        });
        confirm_down.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                params.put("token", SharedPrefrenceUtil.getString(MycardetailActivity.this, "user_id", ""));
                params.put("id", carId);
                showProgressDialog();
                cardown(params);
            }
        });
        mycar_weizhi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MycardetailActivity.this, AmapActivity.class);
                // The map screen receives a list holding one JSON string with both point strings
                // and the car type under "infotext", plus a "type" of "1"; the cast works because
                // ArrayList is Serializable.
                List<String> jsonObjectList =new ArrayList<>();//存放所有点坐标的list
                JSONObject jo = new JSONObject();
                try {
                    jo.put("points",points);
                    jo.put("points2",points2);
                    jo.put("infotext",carType);
                } catch (JSONException e) {
                    // If a put fails, the partly filled object is still sent.
                    e.printStackTrace();
                }
                jsonObjectList.add(jo.toString());
                i.putExtra("pointList", (Serializable) jsonObjectList);
                i.putExtra("type", "1");
                startActivity(i);
            }
        });
        //返回事件监听器
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Both the system Back key and the back row open MycarActivity and finish this screen, instead
     * of returning to whatever launched it.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, MycarActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Expects a response with a string "code" and, on "200", a "data" object; a missing key in
     * "data" makes getString throw, which ends the update partway through with the views filled so
     * far.
     */
    void initData(RequestParams params) {
        client.post(this, Const.SC_HOST + Const.SC_MYCAR_INFOCAR, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The code is compared as a string, so a numeric 200 in the JSON still matches
                    // through getString; any other code shows the server's "msg".
                    if (response.getString("code").equals("200")) {
                        JSONObject jo = response.getJSONObject("data");
                        carType =  jo.getString("cartype_name");
                        mycardetail_type.setText(jo.getString("cartype_name"));
                        mycardetail_carnum.setText(jo.getString("brand_num"));
                        mycardetail_power.setText("约" + jo.getString("power") + "%");
                        // Scales road2 by 0.1 and rounds to two decimals: road2 = 1234.56 gives
                        // 123.456, Math.round(12345.6) = 12346, and 12346/100 = 123.46. A missing
                        // or non-numeric road2 falls back to 0.
                        Double road =jo.optDouble("road2", 0)*0.1;
                        float car_juli = (float)(Math.round(road*100))/100;
                        mycardetail_juli.setText("约" + car_juli + "km");
                        // A JSON null reads back from getString as the text "null" and shows
                        // "0.00"; otherwise the value is multiplied by 0.1 without rounding, so
                        // "125" shows 12.5.
                        mycardetail_licheng.setText(jo.getString("total_distance").equals("null")?"0.00":(Double.parseDouble(jo.getString("total_distance"))*0.1)+"");
                        // The int cast binds to the parsed double before the division, so this is
                        // integer division by 60: "150" gives 2, "59.9" gives 0, and a null gives
                        // 0.
                        mycardetail_shichang.setText(((int) Double.parseDouble(jo.getString("total_time").equals("null")?"0":jo.getString("total_time"))/60)+"");
                        // The fee is shown as the server sent it, or "0.00" when it is null.
                        mycardetail_heji.setText(jo.getString("total_fee").equals("null")?"0.00":jo.getString("total_fee"));
                        points = jo.getString("points");
                        points2 = jo.getString("points2");
                        // Only "0" and "3" can show a button, and only when run_type is "1":
                        // status "0" shows confirm_down and status "3" shows confirm_up. "1" and
                        // "2" hide both, and any other status leaves the label and buttons as the
                        // layout set them.
                        switch (jo.getString("status")) {
                            case "0":
                                mycardetail_state.setText("空闲中");
                                mycardetail_state.setTextColor(Color.parseColor("#33ffcc"));
                                if (jo.getString("run_type").equals("1")) {
                                    confirm_up.setVisibility(View.GONE);
                                    confirm_down.setVisibility(View.VISIBLE);
                                } else {
                                    confirm_up.setVisibility(View.GONE);
                                    confirm_down.setVisibility(View.GONE);
                                }
                                break;
                            case "1":
                                mycardetail_state.setText("使用中");
                                mycardetail_state.setTextColor(Color.parseColor("#FFD700"));
                                confirm_up.setVisibility(View.GONE);
                                confirm_down.setVisibility(View.GONE);
                                break;
                            case "2":
                                mycardetail_state.setText("报废");
                                mycardetail_state.setTextColor(Color.parseColor("#ff0000"));
                                confirm_up.setVisibility(View.GONE);
                                confirm_down.setVisibility(View.GONE);
                                break;
                            case "3":
                                mycardetail_state.setText("已下线");
                                mycardetail_state.setTextColor(Color.parseColor("#4876FF"));
                                if (jo.getString("run_type").equals("1")) {
                                    confirm_up.setVisibility(View.VISIBLE);
                                    confirm_down.setVisibility(View.GONE);
                                } else {
                                    confirm_up.setVisibility(View.GONE);
                                    confirm_down.setVisibility(View.GONE);
                                }
                                break;
                        }
                        // The image loads after the status is applied, and the dialog closes only
                        // after every field above was read without an exception.
                        loader.displayImage(jo.getString("image"), mycardetail_img);
                        dissmissProgressDialog();
                    } else {
                        Toast.makeText(MycardetailActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    // A parse failure keeps whatever was already filled and only closes the
                    // dialog.
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(MycardetailActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The cast picks the JSON overload, so string-bodied failures reuse that path.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    //停止
    void cardown(RequestParams params) {
        // On "200", sets the label and buttons to what initData shows for status "3" with run_type
        // "1", without reloading from the server.
        client.post(MycardetailActivity.this, Const.SC_HOST + Const.SC_MYCAR_CARDIE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        Toast.makeText(MycardetailActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        mycardetail_state.setText("已下线");
                        mycardetail_state.setTextColor(Color.parseColor("#4876FF"));
                        confirm_up.setVisibility(View.VISIBLE);
                        confirm_down.setVisibility(View.GONE);
                        dissmissProgressDialog();
                    } else {
                        Toast.makeText(MycardetailActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(MycardetailActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    //上线
    void carup(RequestParams params) {
        // On "200", sets the label and buttons to what initData shows for status "0" with run_type
        // "1", so the down button becomes the only action.
        client.post(MycardetailActivity.this, Const.SC_HOST + Const.SC_MYCAR_CARDIE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        Toast.makeText(MycardetailActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        mycardetail_state.setText("空闲中");
                        mycardetail_state.setTextColor(Color.parseColor("#33ffcc"));
                        confirm_up.setVisibility(View.GONE);
                        confirm_down.setVisibility(View.VISIBLE);
                        dissmissProgressDialog();

                    } else {
                        Toast.makeText(MycardetailActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(MycardetailActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    //销毁进度对话框
    private void dissmissProgressDialog() {

        // Every request shows the dialog before it starts, so this null check only matters if a
        // handler runs before the first show.
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * 显示进度对话框
     */
    private void showProgressDialog() {

        // The dialog is built once and reused; its settings are applied again on each show, and it
        // cannot be cancelled, so it stays up until a handler dismisses it.
        if (progDialog == null)
            progDialog = new ProgressDialog(this);

        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }
}
