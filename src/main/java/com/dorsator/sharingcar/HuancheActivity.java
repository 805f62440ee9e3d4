/*
 * Runs the return screen for a car-sharing order, with two return modes: face-to-face handover to
 * another user who applied for the car (select 0) and return at a service dot (select 1). On start
 * it takes one location fix, reverse-geocodes it for the city name, and then loads either the
 * applicant list or the dot and vehicle-state data. A WebSocket receives pushed events that reload
 * the applicant list. Every server call uses the one AsyncHttpClient, sends the stored user_id as
 * token, treats a "code" of "200" as success, and shows and dismisses a single shared
 * ProgressDialog. Fields such as Longitude, Latitude, points, points2, face_car_id and
 * face_user_id are written by callbacks and read later when requests are built, so the value a
 * request carries depends on which callback ran last.
 */
package com.dorsator.sharingcar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dorsator.sharingcar.listen.MyGeocoderListener;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;
import com.vilyever.socketclient.helper.SocketClientAddress;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class HuancheActivity extends AppCompatActivity {
    TextView wangdian_btn, mianduimian_btn, huanche, guansuo;
    LinearLayout wangdian_layout, daohang,back;
    RecyclerView mianduimian_layout;
    RelativeLayout wangdian_select;
    ImageView guansuo_state, xihuo_state, chechuang_state, mensuo_state,state_fresh;
    TextView didian_text, weizhi_text;
    /**
     * Active return mode: 0 is face-to-face and 1 is service dot. It comes from the intent and is
     * then changed by the two tab handlers and by the cant_back_car dialog. initData reads it when
     * the location arrives to choose the first load, and the tab handlers compare against it so
     * that tapping the tab already shown sends nothing.
     */
    int select = 0;
    /**
     * Order being returned, sent with the return, lock, cancel and dot-data requests. It is read
     * with getStringExtra, so it is null when the launching intent has no order_id extra.
     */
    String order_id = "";
    TextView huanche_confirm, huanche_cancel;
    /**
     * One dialog shared by every request. The three show methods create it on first use and
     * otherwise only change its message, and dissmissProgressDialog hides it. Overlapping requests
     * therefore share one spinner, and whichever finishes first hides it for all of them.
     */
    private ProgressDialog progDialog = null;

    /**
     * Shared HTTP client. Its timeout is set once in onCreate, and every request method in this
     * class posts through it with this activity as context.
     */
    AsyncHttpClient client;

    /**
     * The adapter and qingqiulist work as a pair. applyuserlist refills the list and then calls
     * notifyDataSetChanged, and the adapter reads rows from the list by position.
     */
    ZhandianListAdapter adapter;
    LinearLayoutManager manager;

    /**
     * Applicant rows for the face-to-face list. They are filled only in the face_wait branch of
     * applyuserlist, where the list is cleared and refilled from apply_list.
     */
    List<JSONObject> qingqiulist;

    // 定位
    AMapLocationClient mLocationClient = null;
    /**
     * Location options are kept in a field but are only read in initData, when they are handed to
     * mLocationClient before startLocation.
     */
    AMapLocationClientOption mLocationOption = null;
    AMapLocationListener mLocationListener;

    /**
     * Coordinates sent as points (longitude) and points2 (latitude) in most requests. They stay
     * empty strings until the first successful fix, so any request built earlier sends empty
     * values. Choosing a dot in onActivityResult replaces them with that dot's position.
     */
    String Longitude = "";
    String Latitude = "";

    /**
     * Position of the current return dot. It is set from the first entry of dotList in
     * getWangdianData or from the dot picked in WangdianListAcitivity. It is passed to
     * MapCarActivity for navigation and sent with the QR-scan return.
     */
    String points = "";
    String points2 = "";

    /**
     * Push channel. It is opened in onCreate, reopened on close code 5, and disconnected in
     * onDestroy.
     */
    WebSocketConnection connection;

    /**
     * Holds the lock_stu string from the most recent dot-data response.
     */
    String guansuoState = "0";

    String car_id = "";
    /**
     * face_car_id starts from the intent. getCommon replaces it after a face-to-face request, and
     * each applicant row the adapter binds also replaces it. cancelApply and applyAgree send
     * whatever value is current at that moment.
     */
    String face_car_id = "";
    /**
     * client_id from the intent, sent with the lock request. The socket's own client_id from the
     * init message is posted to the server separately and is not stored here.
     */
    String client_id = "";
    String face_user_id = "";
    /**
     * City from reverse geocoding of the location fix. It stays empty until that callback arrives,
     * and it is sent as city_name with the QR-scan dot return.
     */
    String cityName = "";//城市名

    /**
     * Replaced by a new instance on each location fix and on each applicant row bound in the
     * adapter. getLocation therefore queries through whichever instance, and whichever listener,
     * was set last.
     */
    private GeocodeSearch geocodeSearch;
    private MyGeocoderListener mOnGetAddressListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.huanchelist_layout);

        // 初始化逆地理编码
        geocodeSearch = new GeocodeSearch(this);
        // This first instance and its MyGeocoderListener serve getLocation only until initData or
        // the adapter assigns a new GeocodeSearch to the field.
        mOnGetAddressListener = new MyGeocoderListener();
        geocodeSearch.setOnGeocodeSearchListener(mOnGetAddressListener);

        Intent intent = getIntent();

        // 面对面-0，网点-1
        select = intent.getIntExtra("select", 0);

        // Each extra is read with getStringExtra, so a missing extra leaves the field null and not
        // the empty string it was initialised with.
        order_id = intent.getStringExtra("order_id");
        car_id = intent.getStringExtra("car_id");
        face_car_id = intent.getStringExtra("face_car_id");
        client_id = intent.getStringExtra("client_id");

        back=(LinearLayout)findViewById(R.id.back);

        mianduimian_btn = (TextView) findViewById(R.id.mianduimian_btn);
        wangdian_btn = (TextView) findViewById(R.id.wangdian_btn);

        wangdian_layout = (LinearLayout) findViewById(R.id.huanche_layout);
        mianduimian_layout = (RecyclerView) findViewById(R.id.huanche_list);

        daohang = (LinearLayout) findViewById(R.id.wangdian_daohang);

        wangdian_select = (RelativeLayout) findViewById(R.id.wangdian_select);

        guansuo = (TextView) findViewById(R.id.guansuo);
        huanche = (TextView) findViewById(R.id.huanche);

        guansuo_state = (ImageView) findViewById(R.id.guansuo_state);

        didian_text = (TextView) findViewById(R.id.didian_text);
        weizhi_text = (TextView) findViewById(R.id.weizhi_text);

        huanche_confirm = (TextView) findViewById(R.id.huanche_confirm);
        huanche_cancel = (TextView) findViewById(R.id.huanche_cancel);

        xihuo_state = (ImageView) findViewById(R.id.xihuo_state);
        chechuang_state = (ImageView) findViewById(R.id.chechuang_state);
        mensuo_state = (ImageView) findViewById(R.id.mensuo_state);

        state_fresh = (ImageView)findViewById(R.id.state_fresh);

        // The adapter, its backing list and the layout manager are created before initData starts
        // location. They therefore exist before any location, socket or network callback can touch
        // qingqiulist.
        adapter = new ZhandianListAdapter();
        qingqiulist = new ArrayList<>();
        manager = new LinearLayoutManager(HuancheActivity.this);

        client = new AsyncHttpClient();
        // 30000 ms, so a stalled request waits thirty seconds before its onFailure handler shows
        // the network toast and dismisses the spinner.
        client.setTimeout(30000);

        // Initialises the ZXing library's display settings, which CaptureActivity needs when the
        // huanche button opens it.
        ZXingLibrary.initDisplayOpinion(this);

        // socket地址
        SocketClientAddress socketAddress = new SocketClientAddress(Const.SC_SOCKET_IP, Const.SC_SOCKET_PORT);
        // The WebSocket object is only created here. It is connected further down, after location
        // has started, with a handler that reacts to pushed messages.
        connection = new WebSocketConnection();

        // The spinner shows the locating message. On the success path it stays up until the first
        // load started by the location callback dismisses it; a location error dismisses it
        // directly.
        showProgressDialog();

        // initData only starts the location request and returns. All loading happens later, in the
        // location listener.
        initData();

        mianduimian_layout.setLayoutManager(manager);

        mianduimian_layout.setAdapter(adapter);

        // Styles the tab that matches the starting mode. Here only the dot layout's visibility is
        // set; applyuserlist later shows or hides the applicant list according to the server's
        // reply.
        if (select == 0) {
            mianduimian_btn.setBackgroundResource(R.drawable.textview_bottom_border);
            wangdian_btn.setBackgroundColor(Color.parseColor("#ffffff"));

            mianduimian_btn.setTextColor(Color.parseColor("#3D3D3D"));
            wangdian_btn.setTextColor(Color.parseColor("#BFBFBF"));

            wangdian_layout.setVisibility(View.GONE);
        } else {
            mianduimian_btn.setBackgroundColor(Color.parseColor("#ffffff"));
            wangdian_btn.setBackgroundResource(R.drawable.textview_bottom_border);

            mianduimian_btn.setTextColor(Color.parseColor("#BFBFBF"));
            wangdian_btn.setTextColor(Color.parseColor("#3D3D3D"));

            wangdian_layout.setVisibility(View.VISIBLE);
        }

        Log.d("HuancheActivity", "threadId1 = " + getTaskId());



        try {
            // Connects to the push endpoint. A connect failure is caught and only printed, and the
            // screen then works without pushes.
            connection.connect(Const.SC_SOCKET, new WebSocketHandler() {

                @Override
                public void onOpen() {
                    super.onOpen();
                    Log.d("socket连接状态", "连接成功");

                    Log.d("HuancheActivity", "threadId2 = " + getTaskId());

                }

                @Override
                public void onClose(int code, String reason) {
                    super.onClose(code, reason);
                    Log.d("socket123", "code = " + code + " reason = " + reason);

                    // Only close code 5 triggers a reconnect, which reuses this same handler. A
                    // close with any other code leaves the socket closed for the rest of the
                    // activity.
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


                    JSONObject socketJO = null;
                    try {
                        socketJO = new JSONObject(payload);

                        // Dispatches on the message's type field. A payload that is not JSON, or
                        // that has no type, throws JSONException, which is caught and logged. Any
                        // unlisted type is ignored.
                        switch (socketJO.getString("type")) {
                            case "init":
                                // On init, the server-assigned client_id of this socket is posted
                                // together with the user token so that the server can link the
                                // connection to the user. The reply is only printed.
                                RequestParams params = new RequestParams();
                                params.add("client_id", socketJO.getString("client_id"));

                                params.add("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));

                                client.post(HuancheActivity.this, Const.SC_HOST + Const.SC_SOCKET_BIND, params, new JsonHttpResponseHandler() {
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

                            // A new application to use the car, and below a cancelled one, both
                            // reload the applicant list with the current coordinates. This runs
                            // whichever tab is active, and applyuserlist then changes the
                            // face-to-face controls.
                            case "app_applay_use_car":
                                Log.d("socketJO消息", socketJO.toString());

                                // 申请人列表接口
                                RequestParams params1 = new RequestParams();
                                params1.add("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));

                                params1.put("points", Longitude);
                                params1.put("points2", Latitude);
                                params1.put("page", 1);
                                params1.put("size", Const.SC_SIZE);

                                Log.d("申请人参数=========", params1.toString());

                                applyuserlist(params1);

                                break;

                            case "app_canceled":
                                Log.d("socketJO消息", socketJO.toString());

                                // 申请人列表接口
                                RequestParams params2 = new RequestParams();
                                params2.add("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));

                                params2.put("points", Longitude);
                                params2.put("points2", Latitude);
                                params2.put("page", 1);
                                params2.put("size", Const.SC_SIZE);

                                Log.d("申请人参数=========", params2.toString());

                                applyuserlist(params2);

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


        // Confirm asks the server to start a face-to-face handover at the current coordinates. On
        // success applyCarBack hides this button and shows cancel.
        huanche_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams paramsBack = new RequestParams();
                paramsBack.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                paramsBack.put("order_id", order_id);
                paramsBack.put("points", Longitude);
                paramsBack.put("points2", Latitude);


                applyCarBack(paramsBack);
            }
        });

        // Cancel withdraws the face-to-face request using face_car_id. That value comes from the
        // intent, from getCommon after a request, or from the last applicant row bound.
        huanche_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams paramsCancel = new RequestParams();
                paramsCancel.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                paramsCancel.put("order_id", order_id);
                paramsCancel.put("face_car_id", face_car_id);

                cancelApply(paramsCancel);
            }
        });

        // Switching to the dot tab hides every face-to-face control before loading the nearest dot
        // and the vehicle state for order_id.
        wangdian_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The guard makes a tap on the tab already active do nothing, so no duplicate
                // request is sent.
                if (select != 1) {
                    mianduimian_btn.setBackgroundColor(Color.parseColor("#ffffff"));
                    wangdian_btn.setBackgroundResource(R.drawable.textview_bottom_border);

                    mianduimian_btn.setTextColor(Color.parseColor("#BFBFBF"));
                    wangdian_btn.setTextColor(Color.parseColor("#3D3D3D"));

                    wangdian_layout.setVisibility(View.VISIBLE);

                    mianduimian_layout.setVisibility(View.GONE);

                    huanche_confirm.setVisibility(View.GONE);
                    huanche_cancel.setVisibility(View.GONE);

                    select = 1;

                    showDataProgressDialog();

                    RequestParams params = new RequestParams();
                    params.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                    params.put("order_id", order_id);
                    params.put("page", 1);
                    params.put("size", Const.SC_SIZE);
                    params.put("distance", Const.SC_DISTANCE);
                    params.put("points", Longitude);
                    params.put("points2", Latitude);

                    getWangdianData(params);

                }
            }
        });

        // Switching to face-to-face hides the list and both buttons, and applyuserlist decides
        // from the server's type which of them to show again. Once the cant_back_car dialog is
        // confirmed, this listener is replaced by one that does nothing.
        mianduimian_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (select != 0) {
                    mianduimian_btn.setBackgroundResource(R.drawable.textview_bottom_border);
                    wangdian_btn.setBackgroundColor(Color.parseColor("#ffffff"));

                    mianduimian_btn.setTextColor(Color.parseColor("#3D3D3D"));
                    wangdian_btn.setTextColor(Color.parseColor("#BFBFBF"));

                    wangdian_layout.setVisibility(View.GONE);

                    mianduimian_layout.setVisibility(View.GONE);

                    huanche_confirm.setVisibility(View.GONE);
                    huanche_cancel.setVisibility(View.GONE);

                    select = 0;

                    // 申请人列表接口
                    RequestParams params = new RequestParams();
                    params.add("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));

                    params.put("points", Longitude);
                    params.put("points2", Latitude);
                    params.put("page", 1);
                    params.put("size", Const.SC_SIZE);

                    applyuserlist(params);
                }
            }
        });

        // Opened with request code 1. The chosen dot comes back in onActivityResult, which
        // overwrites both the dot position and Longitude/Latitude.
        wangdian_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HuancheActivity.this, WangdianListAcitivity.class);

                i.putExtra("Longitude", Longitude);
                i.putExtra("Latitude", Latitude);

                startActivityForResult(i, 1);
            }
        });

        // 扫描二维码
        huanche.setOnClickListener(new View.OnClickListener() {
            // Opened with request code 3. The scanned text comes back in onActivityResult and
            // drives the dot return.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HuancheActivity.this,
                        CaptureActivity.class);

                startActivityForResult(intent, 3);
            }
        });

        // Opens the map with the current dot position. If no dot has loaded or been chosen yet,
        // points and points2 are still empty strings.
        daohang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(HuancheActivity.this, MapCarActivity.class);
                i.putExtra("points", points);
                i.putExtra("points2", points2);

                startActivity(i);

            }
        });

        // Sends a lock request with type 0 and the client_id from the intent. lock reloads the dot
        // data afterwards so the state icons update.
        guansuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关锁
                RequestParams lockParams = new RequestParams();
                lockParams.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                lockParams.put("order_id", order_id);
                lockParams.put("type", 0);
                lockParams.put("client_id", client_id);

                lock(lockParams);
            }
        });

        // Manual refresh. It reloads the dot data with the current coordinates, which updates the
        // dot text and the four state icons.
        state_fresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDataProgressDialog();

                RequestParams params = new RequestParams();
                params.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                params.put("page", 1);
                params.put("size", Const.SC_SIZE);
                params.put("distance", Const.SC_DISTANCE);
                params.put("points", Longitude);
                params.put("points2", Latitude);
                params.put("order_id", order_id);

                getWangdianData(params);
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
     * Back does not return to the previous screen: it always opens Main3Activity and finishes this
     * one, so this activity is not left on the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, Main3Activity.class);
        startActivity(i);
        finish();
    }
    // 网点选择和扫描二维码的回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code: 1 is a dot chosen in WangdianListAcitivity and 3 is a QR
        // scan. The dot result is applied only for RESULT_OK. The scan result instead checks data
        // and its extras for null, and ignores the result code.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String dot_id = data.getStringExtra("dot_id");
                    String name = data.getStringExtra("name");
                    String area = data.getStringExtra("area");

                    // From here on, requests send the chosen dot's coordinates instead of the
                    // device's, because Longitude and Latitude are overwritten. The dot_id extra
                    // is read but not stored.
                    Longitude = data.getStringExtra("Longitude");
                    Latitude = data.getStringExtra("Latitude");

                    points = data.getStringExtra("points");
                    points2 = data.getStringExtra("points2");

                    didian_text.setText(name);
                    weizhi_text.setText(area);

                }
                break;

            case 3:
                if (null != data) {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    // 1、3 为识别成功，2 为识别失败
                    if (bundle.getInt("result_type") == 1 || bundle.getInt("result_type") == 3) {
                        String result = bundle.getString("result_string");
                        Log.d("解析结果", result);
                        // The scan text must have at least 18 characters. The first 17 become the
                        // client id and the 18th becomes the kou value; anything after is ignored.
                        // For a 20-character scan, substring(0, 17) takes characters 1 to 17 and
                        // substring(17, 18) takes character 18. A 17-character scan stops here
                        // with the failure toast.
                        if (result.length() < 18) {
                            Toast.makeText(HuancheActivity.this, "扫描二维码失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                        String clientId = result.substring(0, 17);
                        String kouId = result.substring(17, 18);

                        Log.d("截取结果", clientId + "," + kouId);

                        // 还车
                        showBackProgressDialog();

                        // This return sends the dot position points/points2, not
                        // Longitude/Latitude. It also sends cityName, which is still empty if
                        // reverse geocoding has not answered yet.
                        RequestParams params2 = new RequestParams();
                        params2.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                        params2.put("order_id", order_id); //订单编号
                        params2.put("points", points); //经度
                        params2.put("points2", points2); //纬度
                        params2.put("client_id", clientId);
                        params2.put("kou", kouId);
                        params2.put("city_name", cityName);

                        wangdianHuanche(params2);

                    } else if (bundle.getInt("result_type") == 2) {
                        Toast.makeText(HuancheActivity.this, "扫描二维码失败", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Starts one high-accuracy location request. The listener does all the follow-up work when a
     * fix arrives, so this method returns before any data exists. With setOnceLocationLatest on
     * and the cache off, the fix is a fresh one, and the listener stops the client after the first
     * success.
     */
    void initData() {

        mLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                if (amapLocation != null) {
                    // Error code 0 is success. Any other code logs the code and message, shows a
                    // toast and dismisses the locating spinner, and nothing here retries.
                    if (amapLocation.getErrorCode() == 0) {

                        // Stored as strings by concatenating with the empty string and parsed back
                        // below. These same strings are later sent as points and points2.
                        Longitude = amapLocation.getLongitude() + "";
                        Latitude = amapLocation.getLatitude() + "";

                        // A new GeocodeSearch replaces the field on each fix so that this
                        // listener, which records the city, receives the result.
                        geocodeSearch = new GeocodeSearch(HuancheActivity.this);
                        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                            @Override
                            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                                // Any result code other than 1000 returns early and leaves
                                // cityName unchanged, so it can stay empty.
                                if (i != 1000) {
                                    return;
                                }
                                cityName = regeocodeResult.getRegeocodeAddress().getCity();//获取城市名称

                                Log.e("simpleAddress", "simpleAddress:" + cityName);
                                Log.e("simpleAddress", "rCode:" + i);

                            }

                            @Override
                            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                            }
                        });
                        // LatLonPoint takes latitude first, so the order is reversed compared with
                        // the points/points2 pairs. The 200 passed to the query is its range in
                        // metres.
                        LatLonPoint lp = new LatLonPoint(Double.parseDouble(Latitude), Double.parseDouble(Longitude));
                        RegeocodeQuery query = new RegeocodeQuery(lp, 200, GeocodeSearch.AMAP);
                        geocodeSearch.getFromLocationAsyn(query);

                        // 申请人列表接口/网点还车信息接口
                        RequestParams params = new RequestParams();
                        params.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                        params.put("page", 1);
                        params.put("size", Const.SC_SIZE);
                        params.put("distance", Const.SC_DISTANCE);
                        params.put("points", Longitude);
                        params.put("points2", Latitude);

                        // The mode chooses the first load. Face-to-face loads the applicant list.
                        // Dot mode adds order_id and loads the dot data. Each of these dismisses
                        // the locating spinner when it finishes.
                        if (select == 0) {
                            applyuserlist(params);

                        } else {
                            // 网点还车信息接口
                            params.put("order_id", order_id);

                            Log.d("还车参数======", params.toString());

                            getWangdianData(params);
                        }


                        // Stops after the first good fix, so the coordinates stay fixed for the
                        // rest of the screen. Later requests reuse them unless a chosen dot
                        // overwrites them.
                        mLocationClient.stopLocation();

                    } else {
                        //显示错误信息
                        Log.e("AmapError", "location Error, ErrCode:"
                                + amapLocation.getErrorCode() + ", errInfo:"
                                + amapLocation.getErrorInfo());
                        Toast.makeText(HuancheActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                }
            }
        };

        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);


        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //单次定位时获取最新的定位结果
        mLocationOption.setOnceLocationLatest(true);
        //设置网络请求超时时间
        mLocationOption.setHttpTimeOut(15000);
        //关闭定位缓存
        mLocationOption.setLocationCacheEnable(false);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();


    }

    // 网点还车信息接口
    void getWangdianData(RequestParams params) {
        // Loads the nearest dot and the order's vehicle state. Only the first element of dotList
        // is shown. An empty dotList makes getJSONObject(0) throw JSONException, which is caught
        // and only dismisses the spinner, leaving the previous texts in place.
        client.post(HuancheActivity.this, Const.SC_HOST + Const.SC_USERCAR_BACKCAR, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {

                    if (response.getString("code").equals("200")) {
                        Log.d("还车======", response.toString());

                        JSONObject jo = response.getJSONObject("data");

                        JSONArray dotArry = jo.getJSONArray("dotList");

                        JSONObject orderInfo = jo.getJSONObject("order_info");

                        didian_text.setText(dotArry.getJSONObject(0).getString("name"));
                        weizhi_text.setText(dotArry.getJSONObject(0).getString("area"));

                        points = dotArry.getJSONObject(0).getString("points");
                        points2 = dotArry.getJSONObject(0).getString("points2");

                        guansuoState = orderInfo.getString("lock_stu");

                        // Each state field maps the string "0" to the true_ok icon and any other
                        // string to the wrong icon. For example, fire "0" gives true_ok and fire
                        // "1" gives wrong.
                        xihuo_state.setImageResource(orderInfo.getString("fire").equals("0") ? R.drawable.true_ok : R.drawable.wrong);

                        chechuang_state.setImageResource(orderInfo.getString("door_stu").equals("0") ? R.drawable.true_ok : R.drawable.wrong);

                        // lock_stu drives the mensuo_state icon and car_lock_stu drives
                        // guansuo_state, so the icon next to the lock button follows car_lock_stu,
                        // not the guansuoState field.
                        mensuo_state.setImageResource(orderInfo.getString("lock_stu").equals("0") ? R.drawable.true_ok : R.drawable.wrong);

                        guansuo_state.setImageResource(orderInfo.getString("car_lock_stu").equals("0") ? R.drawable.true_ok : R.drawable.wrong);

                        dissmissProgressDialog();

                    } else {

                        // A non-200 code shows the server's msg and leaves the earlier dot text
                        // and icons unchanged.
                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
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

                Toast.makeText(HuancheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            // A failure whose body is not JSON is forwarded to the JSON overload with a null body,
            // so both kinds of failure show the same toast and dismiss the spinner.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    // 网点确认还车接口
    void wangdianHuanche(RequestParams params) {
        // Final dot return after a QR scan. A 200 code ends the flow: it opens JiesuanAcrtivity
        // with order_id and finishes this activity. Any other code shows the server's msg and
        // leaves the user on this screen, where they can scan again.
        client.post(HuancheActivity.this, Const.SC_HOST + Const.SC_USERCAR_CONFIRMBACKCAR, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (response.getString("code").equals("200")) {
                        Toast.makeText(HuancheActivity.this, "还车成功", Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();

                        Intent i = new Intent(HuancheActivity.this, JiesuanAcrtivity.class);
                        i.putExtra("order_id", order_id);

                        startActivity(i);
                        finish();

                    } else {
                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    dissmissProgressDialog();

                }
            }

            // Here the toast comes before the spinner is dismissed, the reverse of the other
            // failure handlers. Either way, the same toast and dismissal follow any network
            // failure of the return.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(HuancheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();

                super.onFailure(statusCode, headers, throwable, errorResponse);

                dissmissProgressDialog();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    // 关锁
    void lock(RequestParams params) {
        // Shows the spinner before posting. On success the spinner is dismissed and then shown
        // again, because the dot data is reloaded after the lock call whatever code it returned,
        // so the icons reflect the state after the attempt.
        showDataProgressDialog();

        client.post(HuancheActivity.this, Const.SC_HOST + Const.SC_THIRD_LOCK, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Log.d("res", response.toString());

                try {

                    if (response.getString("code").equals("200")) {

                        dissmissProgressDialog();

                        Toast.makeText(HuancheActivity.this, "关锁成功", Toast.LENGTH_SHORT).show();

                    } else {
                        dissmissProgressDialog();

                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    dissmissProgressDialog();
                }

                // This reload also runs after a non-200 code or a JSON error, but not after a
                // network failure, because that path goes through onFailure.
                showDataProgressDialog();

                RequestParams params = new RequestParams();
                params.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                params.put("page", 1);
                params.put("size", Const.SC_SIZE);
                params.put("distance", Const.SC_DISTANCE);
                params.put("points", Longitude);
                params.put("points2", Latitude);
                params.put("order_id", order_id);

                getWangdianData(params);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dissmissProgressDialog();

                Toast.makeText(HuancheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    // 申请人列表接口
    void applyuserlist(RequestParams params) {
        // Reads the face-to-face state and sets the visible controls from data.type. can_back_car
        // shows confirm. no_order hides everything and shows a toast. face_wait shows the
        // applicant rows, or cancel when there are none. cant_back_car opens a dialog that forces
        // a dot return. Any other type hides everything and shows msg.
        showDataProgressDialog();

        client.post(HuancheActivity.this, Const.SC_HOST + Const.SC_FACETOUSER_APPLYUSERLIST, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Log.e("申请人列表=========", response.toString());

                try {

                    if (response.getString("code").equals("200")) {
                        JSONObject jo = response.getJSONObject("data");

                        String type = jo.getString("type");

                        if (type.equals("can_back_car")) {
                            // 可以还车
                            huanche_confirm.setVisibility(View.VISIBLE);
                            huanche_cancel.setVisibility(View.GONE);
                            mianduimian_layout.setVisibility(View.GONE);

                            dissmissProgressDialog();

                        } else if (type.equals("no_order")) {
                            // 暂无订单
                            Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

                            huanche_confirm.setVisibility(View.GONE);
                            huanche_cancel.setVisibility(View.GONE);
                            mianduimian_layout.setVisibility(View.GONE);

                            dissmissProgressDialog();

                        } else if (type.equals("face_wait")) {
                            // 面对面等待同意
                            huanche_confirm.setVisibility(View.GONE);
                            // The list is cleared before it is refilled, so a reload started by a
                            // socket push does not append rows that are already shown.
                            qingqiulist.clear();

                            JSONArray jsonArray = jo.getJSONArray("apply_list");

                            // With two entries in apply_list, the list shows two rows and cancel
                            // stays hidden. With zero entries, the list is hidden and cancel is
                            // shown so the pending request can be withdrawn.
                            if (jsonArray.length() > 0) {
                                huanche_cancel.setVisibility(View.GONE);
                                mianduimian_layout.setVisibility(View.VISIBLE);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    qingqiulist.add(jsonArray.getJSONObject(i));
                                }

                                adapter.notifyDataSetChanged();

                                dissmissProgressDialog();

                            } else {
                                huanche_cancel.setVisibility(View.VISIBLE);
                                mianduimian_layout.setVisibility(View.GONE);

                                dissmissProgressDialog();

                            }

                        } else if (type.equals("cant_back_car")) {
                            // 无法还车，提示到网点还车
                            dissmissProgressDialog();

                            // Confirming does what a dot-tab tap does, then replaces the
                            // face-to-face tab's listener with an empty one, so the user cannot
                            // switch back for the rest of this activity. A call with confirm false
                            // does nothing in this listener.
                            new CommomDialog(HuancheActivity.this, R.style.dialog, "您已被用户拒绝接车3次，请到附近网点进行还车。",
                                    new CommomDialog.OnCloseListener() {
                                        @Override
                                        public void onClick(Dialog dialog, boolean confirm) {
                                            if (confirm) {
                                                mianduimian_btn.setBackgroundColor(Color.parseColor("#ffffff"));
                                                wangdian_btn.setBackgroundResource(R.drawable.textview_bottom_border);

                                                mianduimian_btn.setTextColor(Color.parseColor("#BFBFBF"));
                                                wangdian_btn.setTextColor(Color.parseColor("#3D3D3D"));

                                                wangdian_layout.setVisibility(View.VISIBLE);

                                                mianduimian_layout.setVisibility(View.GONE);

                                                huanche_confirm.setVisibility(View.GONE);
                                                huanche_cancel.setVisibility(View.GONE);

                                                // select is set before the load, so the guard in the
                                                // dot tab's handler treats that tab as already
                                                // active and ignores taps on it.
                                                select = 1;

                                                showDataProgressDialog();

                                                RequestParams params = new RequestParams();
                                                params.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                                                params.put("order_id", order_id);
                                                params.put("page", 1);
                                                params.put("size", Const.SC_SIZE);
                                                params.put("distance", Const.SC_DISTANCE);
                                                params.put("points", Longitude);
                                                params.put("points2", Latitude);

                                                getWangdianData(params);

                                                // 禁止再切回面对面还车
                                                mianduimian_btn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                    }
                                                });

                                                dialog.dismiss();
                                            }
                                        }
                                    }).setTitle("提示").show();
                        } else {
                            huanche_confirm.setVisibility(View.GONE);
                            huanche_cancel.setVisibility(View.GONE);
                            mianduimian_layout.setVisibility(View.GONE);

                            dissmissProgressDialog();
                            Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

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

                Toast.makeText(HuancheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();

                Log.d("申请人列表=========", "网络出错");

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

    }

    // 面对面还车请求
    void applyCarBack(RequestParams params) {
        // Posts the face-to-face return request with the order and the current coordinates. On 200
        // it swaps confirm for cancel and calls getCommon to fetch the face_car_id that
        // cancelApply later sends. getCommon is not awaited, so the spinner is dismissed before it
        // answers.
        showDataProgressDialog();

        client.post(HuancheActivity.this, Const.SC_HOST + Const.SC_FACETOUSER_BACK, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Log.d("面对面还车请求=========", response.toString());

                try {

                    if (response.getString("code").equals("200")) {
                        huanche_confirm.setVisibility(View.GONE);
                        huanche_cancel.setVisibility(View.VISIBLE);

                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

                        RequestParams params2 = new RequestParams();
                        params2.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));

                        getCommon(params2);

                        dissmissProgressDialog();

                    } else {
                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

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

                Toast.makeText(HuancheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Fetches the current face-to-face record and keeps only data.face_car_id. A non-200 code, a
     * JSON error or a failure leaves face_car_id unchanged and shows nothing to the user.
     */
    void getCommon(RequestParams params) {
        client.post(HuancheActivity.this, Const.SC_HOST + Const.SC_FACECOMMON_INDEX, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (response.getString("code").equals("200")) {
                        JSONObject jo = response.getJSONObject("data");

                        face_car_id = jo.getString("face_car_id");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    // 同意用车申请
    void applyAgree(RequestParams params) {
        // Accepts one applicant with type agree. On 200 it passes face_car_id, face_user_id and
        // order_id to JiecheActivity and finishes this activity; other codes only show msg. This
        // call shows no spinner.
        client.post(HuancheActivity.this, Const.SC_HOST + Const.SC_FACETOUSER_SELECTUSER, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Log.d("还车方同意或拒绝用车申请=========", response.toString());

                try {

                    if (response.getString("code").equals("200")) {

                        Intent i = new Intent(HuancheActivity.this, JiecheActivity.class);
                        i.putExtra("face_car_id", face_car_id);
                        i.putExtra("face_user_id", face_user_id);
                        i.putExtra("order_id", order_id);

                        startActivity(i);
                        // The activity is finished before the toast is shown. The toast is still
                        // created with this activity as context.
                        finish();

                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(HuancheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    // 拒绝用车申请
    void applyRefuse(RequestParams params) {
        // Posts to the same select-user endpoint as applyAgree, with type refuse. On 200 it
        // reloads the applicant list from the server, which clears and rebuilds the rows; other
        // codes only show msg.
        client.post(HuancheActivity.this, Const.SC_HOST + Const.SC_FACETOUSER_SELECTUSER, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {

                    if (response.getString("code").equals("200")) {
                        // 申请人列表接口
                        RequestParams params = new RequestParams();
                        params.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                        params.put("page", 1);
                        params.put("size", Const.SC_SIZE);
                        params.put("distance", Const.SC_DISTANCE);
                        params.put("points", Longitude);
                        params.put("points2", Latitude);

                        applyuserlist(params);

                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(HuancheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    // 取消面对面还车
    void cancelApply(RequestParams params) {
        // Withdraws the face-to-face request. On 200 it shows confirm again and hides cancel,
        // which is the reverse of what applyCarBack does, so a new request can be sent.
        showDataProgressDialog();

        client.post(HuancheActivity.this, Const.SC_HOST + Const.SC_FACETOUSER_CANCEL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Log.d("取消面对面还车=========", response.toString());

                try {

                    if (response.getString("code").equals("200")) {
                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

                        huanche_confirm.setVisibility(View.VISIBLE);
                        huanche_cancel.setVisibility(View.GONE);

                        dissmissProgressDialog();

                    } else {
                        Toast.makeText(HuancheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();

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

                Toast.makeText(HuancheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();

                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Renders qingqiulist, one row per applicant. Each row shows a rounded distance and a
     * reverse-geocoded address and has agree and refuse buttons that post for that row's
     * applicant.
     */
    class ZhandianListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are inflated from huanchelist_item without attaching them to the parent; the
            // RecyclerView attaches them itself.
            return new ItemHolder(LayoutInflater.from(HuancheActivity.this).inflate(R.layout.huanchelist_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ItemHolder itemHolder = (ItemHolder) holder;

            // Kept final so that the click handlers below capture this row's JSON object and not
            // the shared activity fields.
            final JSONObject jo = qingqiulist.get(position);

            Log.d("jo=========", jo.toString());

            try {
                JSONObject userInfo = jo.getJSONObject("user_info");

                Log.d("userInfo=========", userInfo.toString());

                // Each bind writes this row's ids into the activity fields, so after a list is
                // bound they hold the values of the last row bound. The click handlers re-read the
                // clicked row so the request names the right applicant.
                face_car_id = jo.getString("face_car_id");
                face_user_id = jo.getString("face_user_id");
                // The distance string is rounded to two decimals. For "1.23456": 1.23456 × 100 =
                // 123.456, Math.round gives 123, and dividing by 100f gives 1.23, displayed as
                // "约1.23km".
                float licheng = Math.round(Float.parseFloat(jo.getString("distance")) * 100) / 100f;

                // Each bind creates its own GeocodeSearch, replaces the activity's field with it,
                // and writes the address into this holder when the result arrives.
                geocodeSearch = new GeocodeSearch(HuancheActivity.this);
                geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                    @Override
                    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                        // Any result code other than 1000 leaves the address text as it was.
                        if (i != 1000) {
                            return;
                        }
                        RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
                        String formatAddress = regeocodeAddress.getFormatAddress();
                        // Addresses shorter than 9 characters are shown whole. Longer ones drop
                        // their first 9 characters, so a 20-character address shows its last 11.
                        String simpleAddress = formatAddress.length() < 9 ? formatAddress : formatAddress.substring(9);
                        Log.e("HuancheActivity", "地址"+simpleAddress);
                        itemHolder.keyong_dizhi.setText(simpleAddress);
                    }

                    @Override
                    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                    }
                });
                // points2 holds latitude and points holds longitude, matching LatLonPoint's
                // latitude-first order. The query range here is 500 metres.
                LatLonPoint lp = new LatLonPoint(Double.parseDouble(jo.getString("points2")),Double.parseDouble(jo.getString("points")));
                RegeocodeQuery query = new RegeocodeQuery(lp, 500, GeocodeSearch.AMAP);
                geocodeSearch.getFromLocationAsyn(query);

                // This is reached only when every JSON read above succeeds. A missing key skips
                // the distance and the address lookup, but the buttons below are still wired.
                itemHolder.keyong_juli.setText("约" + licheng + "km");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            itemHolder.keyong_tongyi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 使用被点击条目的申请人
                    face_car_id = jo.optString("face_car_id", face_car_id);
                    face_user_id = jo.optString("face_user_id", face_user_id);

                    RequestParams agreeParams = new RequestParams();
                    agreeParams.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                    agreeParams.put("face_user_id", face_user_id);
                    agreeParams.put("type", "agree");

                    Log.d("同意参数=========", agreeParams.toString());

                    applyAgree(agreeParams);
                }
            });

            itemHolder.keyong_jujue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 使用被点击条目的申请人
                    face_user_id = jo.optString("face_user_id", face_user_id);

                    RequestParams refuseParams = new RequestParams();
                    refuseParams.put("token", SharedPrefrenceUtil.getString(HuancheActivity.this, "user_id", ""));
                    refuseParams.put("face_user_id", face_user_id);
                    refuseParams.put("type", "refuse");

                    Log.d("拒绝参数=========", refuseParams.toString());

                    applyRefuse(refuseParams);
                }
            });

        }

        @Override
        public int getItemCount() {
            // Row count follows qingqiulist, which applyuserlist clears and refills before
            // notifying.
            return qingqiulist.size();
        }

        /**
         * Caches the row's views so that onBindViewHolder sets texts and listeners without looking
         * them up again.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            TextView keyong_jujue;
            TextView keyong_tongyi;
            ImageView keyong_img;
            TextView keyong_dizhi;
            TextView keyong_juli;

            public ItemHolder(View itemView) {
                super(itemView);

                keyong_jujue = (TextView) itemView.findViewById(R.id.keyong_jujue);
                keyong_tongyi = (TextView) itemView.findViewById(R.id.keyong_tongyi);
                keyong_dizhi = (TextView) itemView.findViewById(R.id.keyong_dizhi);
                keyong_juli = (TextView) itemView.findViewById(R.id.keyong_juli);
                keyong_img = (ImageView) itemView.findViewById(R.id.keyongdetail_img);

            }
        }
    }

    /**
     * The null check covers calls made before any show method has created the dialog.
     */
    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    // 定位
    private void showProgressDialog() {
        // All three show methods reuse one dialog, so a new message replaces the old one and no
        // second dialog is stacked. setCancelable(false) means the user cannot close it, so every
        // request path has to dismiss it itself.
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在定位");
        progDialog.show();
    }

    // 请求数据
    private void showDataProgressDialog() {
        // Same shared dialog with the loading message. It is used by the tab switches, lock, the
        // applicant list, the face-to-face request and its cancel.
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }

    /**
     * Same shared dialog with the returning message. It is shown only for the QR-scan dot return,
     * and wangdianHuanche dismisses it.
     */
    private void showBackProgressDialog() {
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在还车，请稍后...");
        progDialog.show();
    }

    @Override
    protected void onDestroy() {

        // Disconnects the socket so that no push reaches a finished activity, and stops location
        // in case no fix arrived before the user left. super.onDestroy is called last.
        connection.disconnect();
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }

        super.onDestroy();
    }

    /**
     * Starts a reverse-geocode for the given point through the current geocodeSearch field. The
     * result goes to whichever listener that instance holds at the time of the call.
     */
    public void getLocation(double lat, double lon) {
        LatLonPoint latLonPoint = new LatLonPoint(lat, lon);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500, GeocodeSearch.AMAP);//第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是GPS原生坐标还是高德坐标系
        geocodeSearch.getFromLocationAsyn(query);

    }

}
