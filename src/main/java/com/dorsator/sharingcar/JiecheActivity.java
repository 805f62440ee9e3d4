/*
 * Shows a pickup screen for one order, identified by the face_user_id, face_car_id and order_id
 * intent extras. It first takes one high-accuracy location fix and posts it with both ids to the
 * order-info endpoint. From the reply it fills in the other party's name, distance, QR image and
 * reverse-geocoded address. In parallel it opens a WebSocket: its "init" message binds the
 * socket's client_id to the stored token, and later pushed messages send the user to order details
 * or back to Main3Activity. A modal progress dialog stays up from creation until a location error
 * or any outcome of the order-info request.
 */
package com.dorsator.sharingcar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.dorsator.sharingcar.listen.MyGeocoderListener;
import com.dorsator.sharingcar.listen.OnGetAddressListener;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vilyever.socketclient.helper.SocketClientAddress;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class JiecheActivity extends Activity{

    ImageView head;
    TextView cancle_btn,confirm_btn;
    TextView name,dizhi,juli,lianxi,daohang;
    ImageView qrcode;

    AsyncHttpClient client;

    ImageLoader loader;

    /**
     * Own position as text, filled by the location callback and sent as points (longitude) and
     * points2 (latitude).
     */
    String Longitude="",Latitude="";

    String face_user_id="",face_car_id="";
    String order_id="";
    /**
     * Other party's coordinates from the order-info reply: points is longitude and points2
     * latitude, matching the request pairing. They stay empty until initData succeeds, so tapping
     * navigation earlier passes empty strings to MapActivity.
     */
    String points="",points2="";
    /**
     * Filled by initData; dialing before that builds "tel:" with no number.
     */
    String phone="";
    LinearLayout back;

    private GeocodeSearch geocodeSearch;

    AMapLocationListener mLocationListener;
    AMapLocationClient mLocationClient = null;
    //声明定位参数
    AMapLocationClientOption mLocationOption = null;
    /**
     * One listener shared by every reverse-geocode query; getLocation's async results reach
     * whichever OnGetAddressListener was last set on it.
     */
    private MyGeocoderListener geocoderListener;
    private ProgressDialog progDialog = null;
    WebSocketConnection connection;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jieche_layout);
        Intent intent=getIntent();
        face_user_id=intent.getStringExtra("face_user_id");
        face_car_id=intent.getStringExtra("face_car_id");
        order_id=intent.getStringExtra("order_id");

            //初始化逆地理编码
        geocodeSearch = new GeocodeSearch(this);
        geocoderListener = new MyGeocoderListener();
        geocodeSearch.setOnGeocodeSearchListener(geocoderListener);

        head=(ImageView)findViewById(R.id.head_img);
        name=(TextView)findViewById(R.id.yonghu_name_text);
        dizhi=(TextView)findViewById(R.id.yonghu_dizhi);
        juli=(TextView)findViewById(R.id.yonghu_juli);
        lianxi=(TextView)findViewById(R.id.duifang_lianxi);
        daohang=(TextView)findViewById(R.id.duifang_daohang);
        qrcode=(ImageView)findViewById(R.id.yonghu_orcode);
        cancle_btn=(TextView)findViewById(R.id.quxiao_btn);
        confirm_btn=(TextView)findViewById(R.id.confirm_btn);
        back=(LinearLayout) findViewById(R.id.back);

        loader=ImageLoader.getInstance();
        // Configures the singleton (the same instance held in loader) before initData calls
        // displayImage.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        client=new AsyncHttpClient();
        new SocketClientAddress("203.0.113.38", 9292);
        connection = new WebSocketConnection();
        // Not cancelable, so the screen is blocked until dissmissProgressDialog runs. A callback
        // with a null location never dismisses it.
        showProgressDialog();
        //获取定位
        mLocationListener =new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    if (aMapLocation.getErrorCode() == 0) {
                        //可在其中解析amapLocation获取相应内容。
                        Longitude=""+aMapLocation.getLongitude();
                        Latitude=""+aMapLocation.getLatitude();
                        // Stops after the first good fix so the order-info request is sent once
                        // per successful fix rather than on every update.
                        mLocationClient.stopLocation();
                        RequestParams params=new RequestParams();
                        // The saved user_id is what the server receives as token; an empty string
                        // is sent if none is stored.
                        params.put("token", SharedPrefrenceUtil.getString(JiecheActivity.this,"user_id",""));
                        params.put("points",Longitude);
                        params.put("points2",Latitude);
                        params.put("face_user_id",face_user_id);
                        params.put("face_car_id",face_car_id);

                        initData(params);

                    } else {
                        //定位失败:
                        Log.e("AmapError","location Error, ErrCode:"
                                + aMapLocation.getErrorCode() + ", errInfo:"
                                + aMapLocation.getErrorInfo());
                        Toast.makeText(JiecheActivity.this,"定位失败",Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }

                }
            }
        };



        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Asks for a single recent fix, a 15000 ms network timeout, and no cached position, so a
        // stale location is not reported as current.
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setHttpTimeOut(15000);
        mLocationOption.setLocationCacheEnable(false);
//给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
//启动定位
        mLocationClient.startLocation();

        try {
            // Connected from onCreate and closed in onDestroy. The anonymous handler receives all
            // socket events for this screen.
            connection.connect(Const.SC_SOCKET, new WebSocketHandler(){
                @Override
                public void onOpen() {
                    super.onOpen();
                    Log.d("socket连接状态","连接成功");
                }

                @Override
                public void onClose(int code, String reason) {
                    super.onClose(code, reason);
                    Log.d("socket123","code = "+code+" reason = "+reason);
                    // Only close code 5 triggers a reconnect, and it passes this same handler so
                    // message handling continues. Any other code leaves the socket closed, and a
                    // failed reconnect is only logged.
                    switch (code){
                        case 5:
                            try {
                                connection.connect(Const.SC_SOCKET,this);
                            } catch (WebSocketException e) {
                                e.printStackTrace();
                            }
                            break;
                    }



                }

                @Override
                public void onTextMessage(String payload) {
                    super.onTextMessage(payload);
                    Log.d("socket消息",payload);
                    try {
                        // Unknown type values fall through the switch and are ignored. A payload
                        // that is not JSON or lacks "type" throws JSONException, which is caught
                        // and printed.
                        JSONObject socketJO=new JSONObject(payload);
                        String type=socketJO.getString("type");
                        switch (type){
                            case "init":
                                // Posts the socket's client_id together with the user token, tying
                                // this connection to the user on the server. The reply is only
                                // printed.
                                RequestParams params =new RequestParams();
                                params.add("client_id",socketJO.getString("client_id"));
                                params.add("token",SharedPrefrenceUtil.getString(JiecheActivity.this,"user_id",""));
                                client.post(JiecheActivity.this, Const.SC_HOST + Const.SC_SOCKET_BIND, params, new JsonHttpResponseHandler() {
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
                            case "app_finished_order":
                                // Carries this screen's order_id forward, with order_type "4" and
                                // type "0" passed as fixed values.
                                Intent orderIntent=new Intent(JiecheActivity.this,OrderDetailActivity.class);
                                orderIntent.putExtra("order_id",order_id);
                                orderIntent.putExtra("order_type","4");
                                orderIntent.putExtra("type","0");
                                startActivity(orderIntent);
                                // Finishing removes this screen from the back stack, so Back from
                                // the next screen does not return here. The refuse and cancel
                                // branches below do the same.
                                JiecheActivity.this.finish();
                                break;
                            case "app_user_refuse_applay2":
                                Toast.makeText(JiecheActivity.this,"车子有损坏，用车人拒绝用车",Toast.LENGTH_SHORT).show();

                                Intent refusedIntent=new Intent(JiecheActivity.this, Main3Activity.class);
                                startActivity(refusedIntent);
                                JiecheActivity.this.finish();
                                break;
                            case "app_cancel_withmoney2":
                                Toast.makeText(JiecheActivity.this,"用车人取消用车",Toast.LENGTH_SHORT).show();
                                Intent cancelledIntent=new Intent(JiecheActivity.this, Main3Activity.class);
                                startActivity(cancelledIntent);
                                JiecheActivity.this.finish();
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
        cancle_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends both ids plus a fixed city name; cancelBack decides whether to leave the
                // screen.
                RequestParams requestParams=new RequestParams();
                requestParams.put("token", SharedPrefrenceUtil.getString(JiecheActivity.this,"user_id",""));
                requestParams.put("face_car_id",face_car_id);
                requestParams.put("face_user_id",face_user_id);
                requestParams.put("city","昆明市");
                cancelBack(requestParams);
            }
        });
        daohang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent=new Intent(JiecheActivity.this,MapActivity.class);
                mapIntent.putExtra("points",points);
                mapIntent.putExtra("points2",points2);
                startActivity(mapIntent);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onBackPressed();
            }
        });

        lianxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(phone);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back always opens Main3Activity and finishes, instead of returning to whatever launched
        // this screen.
        Intent intent=new Intent(this, Main3Activity.class);
        startActivity(intent);
        this.finish();
    }

    /**
     * Fetches the order info for the posted position and ids. Only code "200" fills the views; any
     * other code shows the server's msg. Every path, including a JSON error and a network failure,
     * dismisses the progress dialog.
     */
    void initData(RequestParams params){
        client.post(this, Const.SC_HOST + Const.SC_FACECOMMON_FACEORDERINFO, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")){
                        JSONObject jo=response.getJSONObject("data");
                        // points2 holds latitude and points longitude, so they go to
                        // getLocation(lat, lon) in that order.
                        getLocation(Double.parseDouble(jo.getString("points2")),Double.parseDouble(jo.getString("points")));

                        // Replaces any previous address callback on the shared geocoderListener;
                        // the resolved address is written into dizhi.
                        geocoderListener.setOnGetAddressListener(new OnGetAddressListener() {
                            @Override
                            public void onGetAddress(String address) {
                                dizhi.setText(address);
                            }
                        });

                        points=jo.getString("points");
                        points2=jo.getString("points2");

                        JSONObject userInfo=jo.getJSONObject("user");
                        name.setText(userInfo.getString("real_name"));
                        phone=userInfo.getString("phone");
                        // Rounds to two decimals: "3.14159" becomes 314.159, Math.round gives 314,
                        // and dividing by 100f gives 3.14, shown as "约3.14km".
                        float distance=Math.round(Float.parseFloat(jo.getString("distance"))*100)/100f;
                        juli.setText("约"+distance+"km");
                        loader.displayImage("http://"+jo.getString("qcode_image"),qrcode);
                        dissmissProgressDialog();
                    }else{
                        Toast.makeText(JiecheActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(JiecheActivity.this,"当前网络连接异常，请检查网络后重试！",Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a non-JSON body is routed to the JSON overload with a null body,
                // so the toast and dialog dismissal happen the same way.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }


    /**
     * Requests cancellation of the pickup. On code "200" it confirms with a toast, opens
     * Main3Activity and finishes. Otherwise it shows the server's msg and stays on this screen.
     * Network failures only show a toast.
     */
    void cancelBack(RequestParams params){
        client.post(this, Const.SC_HOST + Const.SC_FACETOUSE_CANCELWITHMONEY, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")){
                        Toast.makeText(JiecheActivity.this,"取消成功",Toast.LENGTH_SHORT).show();
                        Intent intent=new Intent(JiecheActivity.this, Main3Activity.class);
                        startActivity(intent);
                        JiecheActivity.this.finish();
                    }else{
                        Toast.makeText(JiecheActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(JiecheActivity.this,"当前网络连接异常，请检查网络后重试！",Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the socket so its handler can no longer start activities or reconnect after the
        // screen is gone. It also stops any location request still running.
        connection.disconnect();
        mLocationClient.stopLocation();
    }
    /**
     * Builds a reverse-geocode query with a 500 radius in the AMAP coordinate system. It returns
     * at once, and the address arrives later through geocoderListener.
     */
    public void getLocation(double lat,double lon){
        LatLonPoint latLonPoint = new LatLonPoint(lat, lon);
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500, GeocodeSearch.AMAP);
        geocodeSearch.getFromLocationAsyn(query);
    }

    private void call(String phone){
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
        //Intent.ACTION_CALL 直接拨打电话，需要 android.permission.CALL_PHONE
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * 显示进度框
     */
    private void showProgressDialog() {
        // The dialog is created once and reused, so repeated calls re-show the same instance.
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }
    /**
     * 隐藏进度框
     */
    private void dissmissProgressDialog() {
        // The null check lets this run even if showProgressDialog never created the dialog.
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }
}
