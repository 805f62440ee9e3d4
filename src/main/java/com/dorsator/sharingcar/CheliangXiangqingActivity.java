/*
 * Shows one car's details and lets the user take it through one of two flows, chosen by the
 * "index" intent extra. If index is non-zero, car data comes from the step-1 endpoint and the
 * confirm button posts step 2 and opens the order detail screen. If index is zero, a face order
 * loads with the other user's name and phone, and the user can cancel for a fee, confirm by
 * scanning a QR code, or call support. Both loads wait for a single location fix, because its
 * coordinates and city go into the requests. A WebSocket binds its client id to the stored token
 * and closes this screen on a cancel message, while the price fields carry fees between the loaded
 * data, the checkbox and later requests.
 */
package com.dorsator.sharingcar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;
import com.vilyever.socketclient.helper.SocketClientAddress;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

/**
 * All state lives in plain fields shared by the location callback, the socket handler, the click
 * listeners and the HTTP callbacks, so a field set in one callback is read in another.
 */
public class CheliangXiangqingActivity extends AppCompatActivity {
    /**
     * When checked, price3 is added into price4 and sent as price3_check; when unchecked, price3
     * is taken back out.
     */
    AppCompatCheckBox img_mianpei;
    LinearLayout lin_weiyue;
    LinearLayout back, mianduimian_bottom, wangdian_bottom;
    TextView cartype, carnum, carpow, carlicheng, carpriceg, carpricef, carweiyue, confirm, lianxi_name, mianpei,
            mianduimian_confirm, mianduimian_cancel, mianduimian_kefu;
    ImageView carimg, go_qrcode, battery, map;
    RelativeLayout xinxi;
    /**
     * Amount loaded from the server's "price3" field. It stays "0" until a load succeeds, so
     * toggling the checkbox before that adds and subtracts zero.
     */
    String price3 = "0";
    /**
     * Amount shown in carweiyue and quoted in the cancel dialog. A load overwrites it, and the
     * checkbox listener adjusts it, so it holds price4 plus price3 while the box is checked.
     */
    String price4 = "0";
    /**
     * Value actually sent as "price3" by userCar and by the finish request after a scan: "0" while
     * the box is unchecked, otherwise a copy of price3.
     */
    String price3_check = "0";
    /**
     * Zero selects the face flow and any other value the car_id flow. It also decides where
     * onBackPressed goes.
     */
    int index = 0;
    String car_id = "";
    /**
     * Filled as strings only by a successful location fix and empty before that. The scan-result
     * request reads them, so it sends empty points if no fix has arrived yet.
     */
    String Longitude = "";
    String Latitude = "";
    String face_car_id = "";
    String face_user_id = "";
    /**
     * Token read from a scanned QR code. It must match the stored "user_id" preference before the
     * finish request is sent.
     */
    String token_result = "";
    /**
     * Filled only by mianduimianData from the order's user info. In the car_id flow it stays
     * empty, so tapping xinxi dials "tel:" with nothing after it.
     */
    String phone = "";
    String user_id = "";
    /**
     * Created on the first showProgressDialog call and then reused, so every show and dismiss acts
     * on the same dialog.
     */
    private ProgressDialog progDialog = null;
    /**
     * City from the location fix. It is sent as "city_name" by confirm and by the scan finish
     * request, and as "city" by the cancel request.
     */
    String cityName = "";

    /**
     * Opened in onCreate and closed in onDestroy. Its handler reconnects itself on one close code.
     */
    WebSocketConnection connection;
    /**
     * One client is shared by every request on this screen; each request gets its own response
     * handler.
     */
    AsyncHttpClient client;
    ImageLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.cheliangdetail_layout);
        Intent intent = getIntent();

        // A missing extra defaults to 0, which means the face flow.
        index = intent.getIntExtra("index", 0);
        // getStringExtra returns null when an extra is absent, so any of these fields can hold
        // null.
        car_id = intent.getStringExtra("car_id");
        face_car_id = intent.getStringExtra("face_car_id");
        face_user_id = intent.getStringExtra("face_user_id");
        user_id = intent.getStringExtra("user_id");
        // View lookups must come after setContentView, which is why they follow it. Every listener
        // below depends on these references.
        img_mianpei = (AppCompatCheckBox) findViewById(R.id.img_mianpei);
        back = (LinearLayout) findViewById(R.id.back);
        carimg = (ImageView) findViewById(R.id.orderdetail_img);
        cartype = (TextView) findViewById(R.id.car_type);
        carnum = (TextView) findViewById(R.id.car_num);
        carpow = (TextView) findViewById(R.id.car_pow);
        carlicheng = (TextView) findViewById(R.id.car_licheng);
        carpriceg = (TextView) findViewById(R.id.car_price_g);
        carpricef = (TextView) findViewById(R.id.car_price_f);
        carweiyue = (TextView) findViewById(R.id.car_weiyue);
        mianpei = (TextView) findViewById(R.id.car_mianpei);
        confirm = (TextView) findViewById(R.id.confirm);
        go_qrcode = (ImageView) findViewById(R.id.go_qrcode);
        xinxi = (RelativeLayout) findViewById(R.id.xinxi);
        mianduimian_bottom = (LinearLayout) findViewById(R.id.mianduimian_bottom);
        wangdian_bottom = (LinearLayout) findViewById(R.id.wangdian_bottom);
        mianduimian_cancel = (TextView) findViewById(R.id.mianduimian_cancel);
        mianduimian_confirm = (TextView) findViewById(R.id.mianduimian_confirm);
        lianxi_name = (TextView) findViewById(R.id.lianxi_name);
        mianduimian_kefu = (TextView) findViewById(R.id.mianduimian_kefu);
        battery = (ImageView) findViewById(R.id.battery);
        map = (ImageView) findViewById(R.id.map);
        lin_weiyue = (LinearLayout) findViewById(R.id.lin_weiyue);
        // Prepares the ZXing library's display settings before CaptureActivity is launched from
        // go_qrcode or the confirm dialog.
        ZXingLibrary.initDisplayOpinion(this);
        new SocketClientAddress(Const.SC_SOCKET_IP, Const.SC_SOCKET_PORT);
        connection = new WebSocketConnection();
        client = new AsyncHttpClient();
        // The loader is initialised with a default configuration before any displayImage call,
        // which only happens later inside the load callbacks.
        loader = ImageLoader.getInstance();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(CheliangXiangqingActivity.this));
        // userCar disables this to block a second submit and re-enables it on every failure path.
        confirm.setClickable(true);

        // The spinner cannot be cancelled. It stays up until a load callback finishes or the
        // location fails, so the user cannot act on empty fields.
        showProgressDialog();

        // No data request can start before this callback runs, because each one needs the
        // coordinates that the fix delivers.
        mLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // A null location is ignored, which leaves the spinner showing.
                if (amapLocation != null) {
                    if (amapLocation.getErrorCode() == 0) {
                        /**
                         * 定位成功回调信息，设置相关消息
                         */
                        Longitude = amapLocation.getLongitude() + "";
                        Latitude = amapLocation.getLatitude() + "";
                        cityName = amapLocation.getCity();
                        // Stopping after the first good fix makes the data load and view switching
                        // run once, not on every later update.
                        mLocationClient.stopLocation();
                        if (index != 0) {
                            RequestParams params2 = new RequestParams();
                            // The server's "token" parameter is filled from the stored "user_id"
                            // preference, as in every request on this screen.
                            params2.put("token", SharedPrefrenceUtil.getString(CheliangXiangqingActivity.this, "user_id", ""));
                            params2.put("car_id", car_id);
                            params2.put("points", Longitude);
                            params2.put("points2", Latitude);
                            Log.d("paramsdsa===", params2.toString());
                            wangdianData(params2);
                            // The car_id flow hides the contact row, the face-flow buttons, the QR
                            // icon and the fee row, and shows its own bottom bar.
                            xinxi.setVisibility(View.GONE);
                            mianduimian_bottom.setVisibility(View.GONE);
                            wangdian_bottom.setVisibility(View.VISIBLE);
                            go_qrcode.setVisibility(View.GONE);
                            lin_weiyue.setVisibility(View.GONE);
                            // A user_id extra of exactly "0" picks the first icon and button
                            // style; any other value picks the blue set.
                            if (user_id.equals("0")) {
                                battery.setImageResource(R.drawable.battery);
                                map.setImageResource(R.drawable.map);
                                confirm.setBackgroundResource(R.drawable.login_btn);
                                confirm.setTextColor(Color.parseColor("#845C01"));
                            } else {
                                battery.setImageResource(R.drawable.battery_blue);
                                map.setImageResource(R.drawable.map_blue);
                                confirm.setBackgroundResource(R.drawable.btn_blue);
                                confirm.setTextColor(Color.parseColor("#ffffff"));
                            }
                        } else {
                            // The face flow sends both face ids and the coordinates, and shows the
                            // contact row, its own bottom bar and the fee row.
                            RequestParams params = new RequestParams();
                            params.put("token", SharedPrefrenceUtil.getString(CheliangXiangqingActivity.this, "user_id", ""));
                            params.put("face_car_id", face_car_id);
                            params.put("face_user_id", face_user_id);
                            params.put("points", Longitude);
                            params.put("points2", Latitude);
                            Log.d("params==========", params.toString());
                            mianduimianData(params);
                            xinxi.setVisibility(View.VISIBLE);
                            mianduimian_bottom.setVisibility(View.VISIBLE);
                            wangdian_bottom.setVisibility(View.GONE);
                            go_qrcode.setVisibility(View.GONE);
                            lin_weiyue.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A non-zero error code logs the code and message, shows a short toast and
                        // dismisses the spinner. Location is not stopped here, and no data request
                        // is made.
                        Log.e("AmapError", "location Error, ErrCode:"
                                + amapLocation.getErrorCode() + ", errInfo:"
                                + amapLocation.getErrorInfo());
                        Toast.makeText(CheliangXiangqingActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                }
            }
        };
        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        // High accuracy, latest single fix, a 15 000 ms HTTP timeout and no cache together give
        // one fresh fix, not a stored position.
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setHttpTimeOut(15000);
        //关闭缓存机制
        mLocationOption.setLocationCacheEnable(false);
        mLocationClient.setLocationOption(mLocationOption);

        // Asynchronous: the result arrives later in mLocationListener, so the code below runs
        // before any data is loaded.
        mLocationClient.startLocation();

        try {
            // The socket is opened in parallel with the location request. Its messages can arrive
            // before or after the data load.
            connection.connect(Const.SC_SOCKET, new WebSocketHandler() {
                @Override
                public void onOpen() {
                    super.onOpen();
                    Log.d("socket连接状态", "连接成功");
                }

                @Override
                public void onClose(int code, String reason) {
                    super.onClose(code, reason);
                    Log.d("socket123", "code = " + code + " reason = " + reason);
                    // Only close code 5 reconnects, reusing this same handler. Any other close
                    // leaves the socket closed until the activity is recreated.
                    switch (code) {
                        case 5:
                            try {
                                connection.connect(Const.SC_SOCKET, this);
                            } catch (WebSocketException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }

                @Override
                public void onTextMessage(String payload) {
                    super.onTextMessage(payload);
                    Log.d("socket消息", payload);
                    try {
                        JSONObject socketJO = new JSONObject(payload);
                        // A message without a "type" field throws JSONException, which the catch
                        // below logs and drops. Unknown types fall through to default and are
                        // ignored.
                        String type = socketJO.getString("type");
                        switch (type) {
                            // The server's client_id and the stored token are posted to the bind
                            // endpoint. The response is only printed, and a failure is not
                            // reported to the user.
                            case "init":
                                RequestParams params = new RequestParams();
                                params.add("client_id", socketJO.getString("client_id"));
                                params.add("token", SharedPrefrenceUtil.getString(CheliangXiangqingActivity.this, "user_id", ""));
                                client.post(CheliangXiangqingActivity.this, Const.SC_HOST + Const.SC_SOCKET_BIND, params, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        super.onSuccess(statusCode, headers, response);
                                        System.out.println(response.toString());
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                    }
                                });
                                break;
                            // Shows a toast, jumps to YongcheActivity and finishes, whatever state
                            // this screen is in.
                            case "app_cancel_withmoney": {
                                Log.d("socketJO======", socketJO.toString());
                                Toast.makeText(CheliangXiangqingActivity.this, "还车人违约取消", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(CheliangXiangqingActivity.this, YongcheActivity.class);
                                startActivity(intent);
                                finish();
                                break;
                            }

                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (WebSocketException e) {
            e.printStackTrace();
        }

        // Posts the car id, the currently selected price3_check and the city. No coordinates are
        // sent in this step.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params1 = new RequestParams();
                params1.put("token", SharedPrefrenceUtil.getString(CheliangXiangqingActivity.this, "user_id", ""));
                params1.put("car_id", car_id);
                params1.put("price3", price3_check);
                params1.put("city_name", cityName);
                userCar(params1);
            }
        });

        mianduimian_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fee quoted is price4 as it stands when the button is tapped, so it includes
                // price3 if the checkbox is checked. Only a confirm sends the cancel request.
                final CommomDialog dialog = new CommomDialog(CheliangXiangqingActivity.this, R.style.dialog, "取消订单将支付违约费用￥" + price4 + "元，是否确认取消？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            RequestParams params1 = new RequestParams();
                            params1.put("token", SharedPrefrenceUtil.getString(CheliangXiangqingActivity.this, "user_id", ""));
                            params1.put("face_car_id", face_car_id);
                            params1.put("face_user_id", face_user_id);
                            params1.put("city", cityName);
                            Log.d("params1===", params1.toString());
                            mianduimianCancel(params1);
                            dialog.dismiss();
                        }
                    }
                }).setTitle("提示");
                dialog.show();
            }
        });

        mianduimian_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two dialogs in a row. Declining the first only closes it. On the second, confirm
                // opens FeedbackActivity with both face ids and finishes this screen, while
                // declining opens the scanner with request code 3.
                final CommomDialog dialog = new CommomDialog(CheliangXiangqingActivity.this, R.style.dialog, "扫码确认接车前请认真检查汽车外观与内室是否有损坏情况，如果有损坏情况，且损坏严重，请及时反馈并拒绝用车。", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            dialog.dismiss();
                            final CommomDialog1 dialog1 = new CommomDialog1(CheliangXiangqingActivity.this, R.style.dialog, "请仔细检查车身有无碰撞或摩擦？内室是否有损坏？", new CommomDialog1.OnCloseListener() {
                                @Override
                                public void onClick(Dialog dialog2, boolean confirm) {
                                    if (confirm) {
                                        dialog2.dismiss();
                                        Intent intent = new Intent(CheliangXiangqingActivity.this, FeedbackActivity.class);
                                        intent.putExtra("face_car_id", face_car_id);
                                        intent.putExtra("face_user_id", face_user_id);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        dialog2.dismiss();
                                        Intent i = new Intent(CheliangXiangqingActivity.this, CaptureActivity.class);
                                        startActivityForResult(i, 3);
                                    }
                                }
                            }).setTitle("提示");
                            dialog1.show();
                        } else {
                            dialog.dismiss();
                        }
                    }
                }).setTitle("提示");
                dialog.show();
            }
        });

        mianduimian_kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the "servicePhone" preference, or an empty number if it was never stored.
                call(SharedPrefrenceUtil.getString(CheliangXiangqingActivity.this, "servicePhone", ""));
            }
        });
        xinxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses whatever phone holds when tapped: empty until mianduimianData succeeds.
                call(phone);
            }
        });
        // Both branches of the location callback hide this icon, but the listener still opens the
        // scanner with request code 3 if it is shown.
        go_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CheliangXiangqingActivity.this, CaptureActivity.class);
                startActivityForResult(i, 3);
            }
        });

        // Example: with price3 "10" and price4 "50", checking gives price4 "60.00" and
        // price3_check "10"; unchecking gives "50.00" and "0". The add and subtract use float
        // math, then format to two decimals.
        img_mianpei.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    price3_check = price3;
                    price4 = String.format("%.2f", Float.parseFloat(price3) + Float.parseFloat(price4));
                    carweiyue.setText(price4);
                } else {
                    price3_check = "0";
                    price4 = String.format("%.2f", Float.parseFloat(price4) - Float.parseFloat(price3));
                    carweiyue.setText(price4);
                }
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
     * Neither target screen receives extras. This screen is finished after launching it, so Back
     * never returns here.
     */
    @Override
    public void onBackPressed() {
        if (index == 0) {
            Intent i = new Intent(CheliangXiangqingActivity.this, Main3Activity.class);
            startActivity(i);
            finish();
        } else {
            Intent i = new Intent(CheliangXiangqingActivity.this, YongcheActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Expects data.car and data.user objects. Any missing key throws JSONException, which is
     * caught and only dismisses the spinner, leaving the fields as they were.
     */
    void mianduimianData(RequestParams params) {
        client.post(CheliangXiangqingActivity.this, Const.SC_HOST + Const.SC_FACECOMMON_FACEORDERINFO, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The status is compared as the string "200", so a numeric 200 in the JSON
                    // still matches because getString converts it.
                    if (response.getString("code").equals("200")) {
                        JSONObject jo = response.getJSONObject("data");
                        JSONObject carInfo = jo.getJSONObject("car");
                        JSONObject userInfo = jo.getJSONObject("user");
                        lianxi_name.setText(userInfo.getString("real_name"));
                        phone = userInfo.getString("phone");
                        Log.d("data++++++++++++++", jo.toString());
                        loader.displayImage("http://" + carInfo.getString("image"), carimg);
                        // A model of "0" picks the first transmission label and anything else the
                        // second; the seat count is added in parentheses.
                        cartype.setText(carInfo.getString("type") + " " + (carInfo.getString("model").equals("0") ? "自动档" : "手动档") + " (" + carInfo.getString("site") + "座)");
                        carnum.setText(carInfo.getString("brand_num"));
                        carpow.setText("约" + carInfo.getString("power") + "%");
                        carpriceg.setText(carInfo.getString("price"));
                        carpricef.setText(carInfo.getString("price2"));
                        mianpei.setText(carInfo.getString("price3"));
                        // Overwrites price3 and price4, so a checkbox ticked before the load is no
                        // longer reflected in price4.
                        price3 = carInfo.getString("price3");
                        carweiyue.setText(carInfo.getString("price4"));
                        price4 = carInfo.getString("price4");
                        // Example: road2 "1234" gives 123.4, Math.round(12340.0) gives 12340, and
                        // dividing by 100f shows "约123.4km". The value is rounded to two decimals.
                        Double road2Km = Double.parseDouble(carInfo.getString("road2")) * 0.1;
                        float car_licheng = Math.round(road2Km * 100) / 100f;
                        carlicheng.setText("约" + car_licheng + "km");
                        dissmissProgressDialog();
                    } else {
                        // A non-200 reply shows the server's "msg" and dismisses the spinner
                        // without filling the views.
                        Toast.makeText(CheliangXiangqingActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(CheliangXiangqingActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A body that is not JSON is routed to the JSON overload with a null body, so one
                // handler shows the network toast and dismisses the spinner.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    /**
     * Fills the same views as mianduimianData, but from flat fields in data with no user object,
     * so name and phone are never set in this flow.
     */
    void wangdianData(RequestParams params) {
        client.post(CheliangXiangqingActivity.this, Const.SC_HOST + Const.SC_USERCAR_STEP1, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Log.d("jo===", response.toString());
                    if (response.getString("code").equals("200")) {
                        JSONObject jo = response.getJSONObject("data");
                        loader.displayImage("http://" + jo.getString("image"), carimg);
                        cartype.setText(jo.getString("type") + " " + (jo.getString("model").equals("0") ? "自动档" : "手动档") + " (" + jo.getString("site") + "座)");
                        carnum.setText(jo.getString("brand_num"));
                        carpow.setText("约" + jo.getString("power") + "%");
                        carpriceg.setText(jo.getString("price"));
                        carpricef.setText(jo.getString("price2"));
                        mianpei.setText(jo.getString("price3"));
                        price3 = jo.getString("price3");
                        carweiyue.setText(jo.getString("price4"));
                        price4 = jo.getString("price4");
                        Double road2Km = Double.parseDouble(jo.getString("road2")) * 0.1;
                        float car_licheng = Math.round(road2Km * 100) / 100f;
                        carlicheng.setText("约" + car_licheng + "km");
                        dissmissProgressDialog();
                    } else {
                        Toast.makeText(CheliangXiangqingActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(CheliangXiangqingActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Shows its own spinner because the load spinner was already dismissed. On code 200 it goes to
     * YongcheActivity and finishes.
     */
    void mianduimianCancel(RequestParams params1) {
        showProgressDialog();
        client.post(CheliangXiangqingActivity.this, Const.SC_HOST + Const.SC_FACETOUSE_CANCELWITHMONEY, params1, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        dissmissProgressDialog();
                        Toast.makeText(CheliangXiangqingActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        Intent i = new Intent(CheliangXiangqingActivity.this, YongcheActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        Toast.makeText(CheliangXiangqingActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(CheliangXiangqingActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    private GeocodeSearch geocodeSearch;

    /**
     * On success the button stays disabled because the activity finishes. Every failure path makes
     * it clickable again.
     */
    void userCar(RequestParams params) {

        confirm.setClickable(false);

        dissmissProgressDialog();
        client.post(CheliangXiangqingActivity.this, Const.SC_HOST + Const.SC_USERCAR_STEP2, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        JSONObject jo = response.getJSONObject("data");
                        // The new order id is the only extra passed to YongcheDetailAcitivty.
                        String order_id = jo.getString("order_id");
                        Intent i = new Intent(CheliangXiangqingActivity.this, YongcheDetailAcitivty.class);
                        i.putExtra("order_id", order_id);
                        startActivity(i);
                        finish();
                        dissmissProgressDialog();
                    } else {
                        confirm.setClickable(true);
                        Toast.makeText(CheliangXiangqingActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    confirm.setClickable(true);
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(CheliangXiangqingActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
                confirm.setClickable(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 comes from both scanner launches. A null intent or missing extras, for example
        // when the user backs out of the scanner, does nothing.
        if (requestCode == 3 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            // A result_type of 1 means a decoded result_string. A result_type of 2 only shows the
            // failure toast, and any other value is ignored.
            if (bundle.getInt("result_type") == 1) {
                String result = bundle.getString("result_string");
                try {
                    showProgressDialog();
                    // The scanned text must be JSON with token, face_car_id and face_user_id.
                    // These replace the face ids the screen was opened with, so later requests use
                    // the scanned ones.
                    JSONObject jo = new JSONObject(result);
                    token_result = jo.getString("token");
                    face_car_id = jo.getString("face_car_id");
                    face_user_id = jo.getString("face_user_id");
                    // The request is sent only if the scanned token equals the stored "user_id".
                    // Otherwise the spinner is dismissed and the parse-failure toast is shown.
                    if (token_result.equals(SharedPrefrenceUtil.getString(CheliangXiangqingActivity.this, "user_id", ""))) {
                        RequestParams params3 = new RequestParams();
                        params3.put("token", SharedPrefrenceUtil.getString(CheliangXiangqingActivity.this, "user_id", ""));
                        params3.put("face_car_id", face_car_id);
                        params3.put("face_user_id", face_user_id);
                        params3.put("points", Longitude);
                        params3.put("points2", Latitude);
                        // Sends the current checkbox choice and the last location fix along with
                        // the scanned ids.
                        params3.put("price3", price3_check);
                        params3.put("city_name", cityName);
                        client.post(CheliangXiangqingActivity.this, Const.SC_HOST + Const.SC_FACECOMMON_FINISHFACE, params3, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    if (response.getString("code").equals("200")) {
                                        dissmissProgressDialog();
                                        JSONObject jo = response.getJSONObject("data");
                                        // This endpoint returns the id as "new_order_id", not
                                        // "order_id".
                                        String order_id = jo.getString("new_order_id");
                                        Intent i = new Intent(CheliangXiangqingActivity.this, YongcheDetailAcitivty.class);
                                        i.putExtra("order_id", order_id);
                                        startActivity(i);
                                        finish();
                                    } else {
                                        dissmissProgressDialog();
                                        Toast.makeText(CheliangXiangqingActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    dissmissProgressDialog();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                Toast.makeText(CheliangXiangqingActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                dissmissProgressDialog();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                onFailure(statusCode, headers, throwable, (JSONObject) null);
                            }
                        });
                    } else {
                        dissmissProgressDialog();
                        Toast.makeText(CheliangXiangqingActivity.this, "解析二维码失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            } else if (bundle.getInt("result_type") == 2) {
                Toast.makeText(CheliangXiangqingActivity.this, "解析二维码失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Closes the socket and stops location so neither callback runs after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        connection.disconnect();
        mLocationClient.stopLocation();
        super.onDestroy();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call, so no call
     * permission is needed.
     */
    private void call(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }



    /**
     * Safe to call before any dialog exists, which can happen if a callback fires before
     * showProgressDialog ever ran.
     */
    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * Reapplies the style, message and non-cancelable setting on each call, then shows the one
     * shared dialog.
     */
    private void showProgressDialog() {
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }


    //声明AMapLocationClient类对象
    AMapLocationClient mLocationClient = null;
    //声明定位回调监听器
    AMapLocationListener mLocationListener;
    //声明AMapLocationClientOption对象
    AMapLocationClientOption mLocationOption = null;
}
