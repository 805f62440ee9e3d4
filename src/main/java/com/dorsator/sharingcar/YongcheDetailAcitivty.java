/*
 * Shows one active car rental order and lets the user control the car while it runs. onCreate
 * wires the views, reuses the application's Bluetooth helper, registers a polling receiver, starts
 * PollingService, asks for Bluetooth access and fetches the order through initData, which fills
 * the screen and stores the vehicle's "vin" and "blue_name" in preferences. Unlock and lock either
 * scan for the car's Bluetooth device, whose scan callback reads those stored values back, or fall
 * back to a server command through unlock; find-car, cancel and refresh are further HTTP posts.
 * The fields shared between callbacks are selectValue, canscan, car_status and the single reused
 * progDialog.
 */
package com.dorsator.sharingcar;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.receiver.PollingBroadcastReceiver;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.dorsator.sharingcar.util.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vilyever.socketclient.helper.SocketClientAddress;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;
import com.dorsator.sharingcar.service.PollingService;

public class YongcheDetailAcitivty extends AppCompatActivity {

    LinearLayout back, kaisuo, guansuo, huanche, quxiao, xunche, xunche_btn;
    TextView car_type, car_num, car_pow, car_licheng, car_juli, car_shichang, car_mianpei, car_money, kefu, time_txt;
    ImageView car_img;
    /**
     * Filled from the order's car "id" by initData; stays empty until the first successful load,
     * so returning the car before that sends an empty id.
     */
    String car_id = "";
    /**
     * Written by initData from the server's "car_status"; the cancel button refuses to cancel only
     * when it equals "1", so the default "0" allows cancelling before the first load.
     */
    String car_status = "0";
    /**
     * Comes from the launching intent's "order_id" extra and is sent unchanged with every request;
     * it is null if the extra is absent.
     */
    String order_id = "";
    /**
     * Both point strings are copied from the car record and passed to MapActivity as they are,
     * without parsing here.
     */
    String points = "";
    String points2 = "";
    AsyncHttpClient client;
    ImageLoader loader;
    MyApplication application;
    /**
     * Set to the order's "vin" in initData and passed to HuancheActivity; it holds the same value
     * that is stored under the "vin" preference.
     */
    String client_id = "";
    /**
     * Runs the 15-second scan timeouts on the main thread, which owns the views and the progress
     * dialog.
     */
    Handler mHandler = new Handler();

    /**
     * 门禁
     * 要连接的设备
     */
    String selectName = "";

    /**
     * 锁的标识码
     */
    String selectNumber = "";

    private PollingBroadcastReceiver pollingBroadcastReceiver;
    MyApplication.BlueUtils utils;

    /**
     * socket
     */
    WebSocketConnection connection;

    /**
     * Stays 0 until openDoor or closeDoor sets it; the scan callback ignores every device while it
     * is 0, so a scan that starts before either button is pressed never connects.
     */
    int selectValue = 0;

    /**
     * Set true when a door scan starts and false once the matching device is found; the delayed
     * timeout checks it so that it only reports a failure if nothing was found.
     */
    private boolean canscan = true;

    /**
     * One dialog instance is shared by showProgressDialog, showBulueOpenDialog,
     * showBulueCloseDialog and dissmissProgressDialog. It is created lazily and then reused, so
     * whichever show call ran last sets the visible message.
     */
    private ProgressDialog progDialog = null;// 进度条

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orderdetail2_layout);
        // Read before any request is built, because the first initData call and every listener
        // below depend on it.
        order_id = getIntent().getStringExtra("order_id");
        car_img = (ImageView) findViewById(R.id.orderdetail_img);
        car_type = (TextView) findViewById(R.id.car_type);
        car_num = (TextView) findViewById(R.id.car_num);
        car_pow = (TextView) findViewById(R.id.car_pow);
        car_licheng = (TextView) findViewById(R.id.car_licheng);
        car_juli = (TextView) findViewById(R.id.car_juli);
        car_shichang = (TextView) findViewById(R.id.car_shichang);
        car_mianpei = (TextView) findViewById(R.id.car_mianpei);
        car_money = (TextView) findViewById(R.id.car_money);
        kaisuo = (LinearLayout) findViewById(R.id.kaisuo);
        guansuo = (LinearLayout) findViewById(R.id.guansuo);
        huanche = (LinearLayout) findViewById(R.id.huanche);
        quxiao = (LinearLayout) findViewById(R.id.quxiao);
        xunche = (LinearLayout) findViewById(R.id.car_xunche);
        xunche_btn = (LinearLayout) findViewById(R.id.xunche);
        time_txt = (TextView) findViewById(R.id.time_txt);

        SocketClientAddress socketClientAddress = new SocketClientAddress(Const.SC_SOCKET_IP, Const.SC_SOCKET_PORT);

        connection = new WebSocketConnection();
        back = (LinearLayout) findViewById(R.id.back);
        kefu = (TextView) findViewById(R.id.kefu);
        client = new AsyncHttpClient();
        // The timeout is in milliseconds, so each request waits up to 30 seconds before the
        // failure handlers run.
        client.setTimeout(30000);
        loader = ImageLoader.getInstance();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The Bluetooth helper lives on the application object and is created only on first use,
        // so later instances of this screen reuse the same helper and its connection state.
        application = (MyApplication) getApplication();
        //初始化门禁工具
        if (application.blueUtils == null) {
            utils = application.initBlue();
        } else {
            utils = application.getBlueUtils();
        }
        //注册扫描回调
        utils.setCallback(callback);
        //用于关闭进度对话框的handler
        utils.setHandler(dismissHandler);

        //注册广播接收者
        pollingBroadcastReceiver = new PollingBroadcastReceiver(this);
        // The listener is attached before registering so that no broadcast arrives with no
        // handler; each update broadcast re-fetches the order through doReceiver.
        pollingBroadcastReceiver.setPollingReceiverListener(pollingReceiverListener);
        pollingBroadcastReceiver.registerReceiver(this);
        startService(new Intent(this, PollingService.class));

        // On Android M and later the Bluetooth permissions are requested through AndPermission.
        // When they are already granted and the adapter is off, the system enable dialog is shown
        // with request code 1, which onActivityResult handles. Below M the adapter is switched on
        // directly with enable(), without asking the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!AndPermission.hasPermission(this, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)) {
                // 申请权限。
                AndPermission.with(this)
                        .requestCode(100)
                        .permission(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
                        .callback(permissionListener)
                        .send();
            } else {
                if (!(utils.getAdapter().isEnabled())) {
                    Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(mIntent, 1);
                }
            }
        } else {
            utils.getAdapter().enable();
        }
        // The spinner is shown before the first fetch; every branch of initData's handlers
        // dismisses it again.
        showProgressDialog();
        RequestParams params = new RequestParams();
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        params.put("order_id", order_id);
        // The same three parameters, including order_type 5, are rebuilt for every refresh of this
        // order in doReceiver, unlock and findCar.
        params.put("order_type", 5);
        initData(params);


        // Hands the order, car id and client id to HuancheActivity with "select" set to 1, then
        // finishes so that going back does not return to this screen.
        huanche.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(YongcheDetailAcitivty.this, HuancheActivity.class);
                i.putExtra("select", 1);
                i.putExtra("order_id", order_id);
                i.putExtra("car_id", car_id);
                i.putExtra("client_id", client_id);
                startActivity(i);
                finish();
            }
        });

        // The client id sent here is the "vin" preference written by initData, so it reflects the
        // most recently loaded order.
        xunche_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                RequestParams params = new RequestParams();
                params.put("token", SharedPrefrenceUtil.getString(YongcheDetailAcitivty.this, "user_id", ""));
                params.put("order_id", order_id);
                params.put("client_id", SharedPrefrenceUtil.getString(YongcheDetailAcitivty.this, "vin", ""));
                findCar(params);
            }
        });

        xunche.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(YongcheDetailAcitivty.this, MapActivity.class);
                i.putExtra("points", points);
                i.putExtra("points2", points2);
                startActivity(i);
            }
        });

        kaisuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDoor();
            }
        });

        guansuo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDoor();
            }
        });

        kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(SharedPrefrenceUtil.getString(YongcheDetailAcitivty.this, "servicePhone", ""));
            }
        });

        // Cancelling takes two steps. The first post returns the charge in "data", which is shown
        // in a confirmation dialog; only if the user confirms is the same params object posted to
        // the confirm endpoint. Both requests report failures by toast.
        quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (car_status.equals("1")) {
                    new CommomDialog(YongcheDetailAcitivty.this, R.style.dialog, "对不起，你已开门取车，不能取消订单", new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            if (confirm) {
                                dialog.dismiss();
                            }
                        }
                    }).setTitle("提示").show();
                } else {
                    // Declared final because the nested confirm listener posts this same params
                    // object a second time.
                    final RequestParams params = new RequestParams();
                    params.put("token", SharedPrefrenceUtil.getString(YongcheDetailAcitivty.this, "user_id", ""));
                    params.put("order_id", order_id);
                    client.post(YongcheDetailAcitivty.this, Const.SC_HOST + Const.SC_USERCAR_ORDERCANCEL, params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                if (response.getString("code").equals("200")) {
                                    new CommomDialog(YongcheDetailAcitivty.this, R.style.dialog, "取消订单将扣除金额" + response.getString("data") + "元，是否确定取消该订单？", new CommomDialog.OnCloseListener() {
                                        @Override
                                        public void onClick(final Dialog dialog, boolean confirm) {
                                            if (confirm) {
                                                client.post(YongcheDetailAcitivty.this, Const.SC_HOST + Const.SC_USERCAR_CONFIRMCANCEL, params, new JsonHttpResponseHandler() {
                                                    @Override
                                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                        super.onSuccess(statusCode, headers, response);
                                                        try {
                                                            if (response.getString("code").equals("200")) {
                                                                Toast.makeText(YongcheDetailAcitivty.this, "订单取消成功", Toast.LENGTH_SHORT).show();
                                                                // The dialog is dismissed only after a successful
                                                                // cancel; onBackPressed then opens Main3Activity and
                                                                // finishes this screen.
                                                                dialog.dismiss();
                                                                onBackPressed();
                                                            } else {
                                                                Toast.makeText(YongcheDetailAcitivty.this, "订单取消失败", Toast.LENGTH_SHORT).show();
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                    }

                                                    @Override
                                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                        Toast.makeText(YongcheDetailAcitivty.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                                    }
                                                });
                                            }
                                        }
                                    }).setTitle("提示").show();
                                } else {
                                    Toast.makeText(YongcheDetailAcitivty.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Toast.makeText(YongcheDetailAcitivty.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                        }
                    });
                }
            }
        });

        /**
         * 连接socket
         */
        try {
            // Incoming text messages are received but not acted on; this handler only logs the
            // open and close events.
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
                    // Only close code 5 triggers a reconnect, which reuses this same handler so
                    // that a later close with code 5 reconnects again; any other code leaves the
                    // socket closed.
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

                }
            });
        } catch (WebSocketException e) {
            e.printStackTrace();
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the enable-Bluetooth intent started in onCreate; other results
        // are ignored here.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, "蓝牙已开启", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "已拒绝使用蓝牙", Toast.LENGTH_SHORT).show();

            }
        }
    }


    PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {

        }

        // Only permissions that were permanently denied lead to the settings dialog with code 100;
        // a plain denial does nothing, and the Bluetooth buttons then fall back to the server path
        // whenever the adapter is off.
        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
            if (AndPermission.hasAlwaysDeniedPermission(YongcheDetailAcitivty.this, deniedPermissions)) {
                AndPermission.defaultSettingDialog(YongcheDetailAcitivty.this, 100)
                        .setTitle("权限申请失败")
                        .setMessage("只有打开蓝牙权限，您才能使用蓝牙开关锁，请您到设置页面的权限管理中手动授权，否则功能无法正常使用!")
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };


    /**
     * 广播触发
     *
     * @param context
     * @param intent
     */
    private void doReceiver(Context context, Intent intent) {
        // Only the update action triggers a refresh: it shows the spinner and reloads the order
        // with the same parameters as the first load.
        switch (intent.getAction()) {
            case PollingBroadcastReceiver.ACTION_UPDATE_MESSAGE_ITEM:
                showProgressDialog();
                RequestParams params = new RequestParams();
                params.put("token", SharedPrefrenceUtil.getString(YongcheDetailAcitivty.this, "user_id", ""));
                params.put("order_id", order_id);
                params.put("order_type", 5);
                initData(params);
                break;
            default:
                break;
        }

    }


    private PollingBroadcastReceiver.PollingReceiverListener pollingReceiverListener = new PollingBroadcastReceiver.PollingReceiverListener() {

        @Override
        public void onReceive(Context context, Intent intent) {
            doReceiver(context, intent);
        }
    };


    /**
     * Handed to the Bluetooth helper in onCreate; any message it receives, whatever its content,
     * just closes the shared progress dialog.
     */
    public Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            dissmissProgressDialog();
        }
    };


    /**
     * Back always opens Main3Activity and finishes this screen, instead of returning to whatever
     * launched it.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, Main3Activity.class);
        startActivity(i);
        finish();
    }

    /**
     * Loads the order and fills every field and view from it. It also stores "blue_name" and "vin"
     * in preferences so that the scan callback and the server lock commands can read them later. A
     * missing key raises JSONException, which stops the update part-way, though the spinner is
     * still dismissed.
     */
    void initData(RequestParams params) {
        client.post(this, Const.SC_HOST + Const.SC_ORDER_ORDERINFO, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        JSONObject jo = response.getJSONObject("data");
                        System.out.println(jo);
                        // Kept both in fields and in preferences; the scan callback overwrites the
                        // fields from preferences on every result it receives.
                        selectNumber = jo.getString("vin");
                        selectName = jo.getString("blue_name");
                        SharedPrefrenceUtil.putString(YongcheDetailAcitivty.this, "blueName", jo.getString("blue_name"));
                        SharedPrefrenceUtil.putString(YongcheDetailAcitivty.this, "vin", jo.getString("vin"));
                        Log.d("jo===", jo.toString());
                        car_status = jo.getString("car_status");
                        JSONObject car = jo.getJSONObject("car");
                        points = car.getString("points");
                        points2 = car.getString("points2");
                        car_id = car.getString("id");
                        // A "model" of "0" shows 自动档 and any other value shows 手动档; for example
                        // type "X", model "1" and site "5" gives "X 手动档 (5座)".
                        car_type.setText(car.getString("type") + " " + (car.getString("model").equals("0") ? "自动档" : "手动档") + " (" + car.getString("site") + "座)");
                        car_num.setText(car.getString("brand_num"));
                        car_pow.setText("约" + car.getString("power") + "%");
                        // The raw distance is scaled by 0.1 and then rounded to two decimals
                        // through Math.round. For example "12.345" gives 1.2345, then
                        // round(123.45) = 123, then 1.23.
                        Double totalDistance = Double.parseDouble(jo.getString("total_distance")) * 0.1;
                        float juli = Math.round(totalDistance * 100) / 100.0f;
                        car_juli.setText(juli + "");
                        // The server value is divided by 60 with integer truncation. For example
                        // 185 gives 3, and the notice reads 7 minutes; at 600 it still shows with
                        // 0, and from 660 (11) it is hidden.
                        int total_time = jo.getInt("total_time") / 60;
                        if (total_time <= 10) {
                            time_txt.setVisibility(View.VISIBLE);
                            time_txt.setText((10 - total_time) + "分钟后将自动开始计费");
                        } else {
                            time_txt.setVisibility(View.GONE);
                        }
                        car_shichang.setText(total_time + "");
                        car_mianpei.setText(jo.getString("safe_price"));
                        car_money.setText(jo.getString("total_fee"));
                        // Same scaling as the distance above: "1234" gives 123.4, shown as
                        // "约123.4km".
                        Double roadKm = Double.parseDouble(car.getString("road2")) * 0.1;
                        float licheng = Math.round(roadKm * 100) / 100.0f;
                        car_licheng.setText("约" + licheng + "km");
                        loader.displayImage("http://" + car.getString("image"), car_img);
                        client_id = jo.getString("vin");
                        dissmissProgressDialog();
                    } else {
                        Toast.makeText(YongcheDetailAcitivty.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(YongcheDetailAcitivty.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
            }

            // Text (non-JSON) failures are sent on to the JSON failure overload with a null body,
            // so they get the same toast and dismissal; the cast is needed to pick that overload.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Posts a server lock or unlock command; the "type" in params decides which. On code 200 it
     * shows the server's message and reloads the order, so that fields such as car_status are
     * refreshed.
     */
    void unlock(final RequestParams params, final String successMsg) {
        client.post(this, Const.SC_HOST + Const.SC_THIRD_LOCK, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("res", response.toString());
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        dissmissProgressDialog();
                        Toast.makeText(YongcheDetailAcitivty.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        RequestParams params = new RequestParams();
                        params.put("token", SharedPrefrenceUtil.getString(YongcheDetailAcitivty.this, "user_id", ""));
                        params.put("order_id", order_id);
                        params.put("order_type", 5);
                        initData(params);
                    } else {
                        dissmissProgressDialog();
                        Toast.makeText(YongcheDetailAcitivty.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    dissmissProgressDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dissmissProgressDialog();
                Toast.makeText(YongcheDetailAcitivty.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Asks the server to locate the car. On success it reloads the order before showing the
     * success toast; every path closes the spinner.
     */
    void findCar(final RequestParams params) {
        client.post(this, Const.SC_HOST + Const.SC_THIRD_FIND, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        dissmissProgressDialog();
                        RequestParams params = new RequestParams();
                        params.put("token", SharedPrefrenceUtil.getString(YongcheDetailAcitivty.this, "user_id", ""));
                        params.put("order_id", order_id);
                        params.put("order_type", 5);
                        initData(params);
                        Toast.makeText(YongcheDetailAcitivty.this, "寻车成功", Toast.LENGTH_SHORT).show();
                    } else {
                        dissmissProgressDialog();
                        Toast.makeText(YongcheDetailAcitivty.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    dissmissProgressDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dissmissProgressDialog();
                Toast.makeText(YongcheDetailAcitivty.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed. An empty stored number opens the dialer with "tel:" and nothing else.
     */
    private void call(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void dissmissProgressDialog() {
        // The null check covers dismiss calls made before any dialog has been shown, for example a
        // Bluetooth handler message.
        if (progDialog != null)
            progDialog.dismiss();
    }

    private void showProgressDialog() {
        // Reuses the shared dialog and resets its style, cancelability and message on each call,
        // so it cannot be dismissed by the user while a request is running.
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }

    /**
     * Identical to showProgressDialog apart from the message; it is used while scanning for the
     * car to unlock.
     */
    private void showBulueOpenDialog() {
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在开锁，请稍后...");
        progDialog.show();
    }

    /**
     * Identical apart from the message; it is used while scanning for the car to lock.
     */
    private void showBulueCloseDialog() {
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在关锁，请稍后...");
        progDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration and socket connection made in onCreate, so that broadcasts and
        // reconnects stop once the screen is gone.
        pollingBroadcastReceiver.unregisterReceiver(this);
        connection.disconnect();
    }

    /**
     * 搜蓝牙
     */

    BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        // Name and lock code are re-read from preferences on each result, so they reflect the most
        // recent order load. A device is accepted only when both values are non-empty, a door
        // action is pending (selectValue not 0) and the device name equals the stored name
        // exactly. Scanning then stops, canscan is cleared so that the timeout stays silent, and
        // the helper connects with the address, action value and code.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            selectName = SharedPrefrenceUtil.getString(YongcheDetailAcitivty.this, "blueName", "");
            selectNumber = SharedPrefrenceUtil.getString(YongcheDetailAcitivty.this, "vin", "");
            System.out.println("缓存的是：" + selectName);
            if (!selectName.equals("") && !selectNumber.equals("") && selectValue != 0) {
                System.out.println(selectName);
                System.out.println(device.getName());
                if (!TextUtils.isEmpty(device.getName()) && device.getName().equals(selectName)) {
                    canscan = false;
                    utils.scanDevice(false);
                    utils.setSelectValue(selectValue);
                    // A false return shows a toast, but the spinner opened by openDoor or
                    // closeDoor is not dismissed here.
                    if (!utils.connect(device.getAddress(), selectValue, selectNumber)) {
                        ToastUtil.shortToast(YongcheDetailAcitivty.this, "设备连接失败，请检查蓝牙开关后重试");
                    }
                }
            }
        }
    };

    /**
     * 开锁
     */
    private void openDoor() {
        // Bluetooth is used only when the adapter is on and the device runs Lollipop or later;
        // otherwise the same unlock is sent to the server with type 1 and the stored vin.
        if (utils.getAdapter().isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Set before checking the state, so the scan callback can pass this value to
                // connect if a scan is needed.
                selectValue = 13;
                // 2 表示已连接
                if (utils.mConnectionState == MyApplication.BlueUtils.STATE_CONNECTED) {
                    utils.openclosedoor(selectValue);
                } else {
                    // When not connected, it starts a scan and relies on onLeScan to connect with
                    // selectValue; the dialog stays open until dismissHandler or the timeout
                    // closes it.
                    showBulueOpenDialog();
                    canscan = true;
                    utils.scanDevice(true);
                    //开始搜索15秒后停止搜蓝牙
                    if (utils.getAdapter().isEnabled()) {
                        // After 15000 ms the scan is stopped and a "not found" toast is shown, but
                        // only if canscan is still true, meaning no matching device was accepted
                        // in the meantime.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (canscan) {
                                    utils.scanDevice(false);
                                    ToastUtil.shortToast(YongcheDetailAcitivty.this, "未搜索到车辆，请稍后重试");
                                    System.out.println("未搜索到车辆，请稍后重试");
                                    dissmissProgressDialog();
                                }
                            }
                        }, 15000);
                    }
                }
            } else {
                showProgressDialog();
                RequestParams params1 = new RequestParams();
                params1.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
                params1.put("order_id", order_id);
                params1.put("type", 1);
                params1.put("client_id", SharedPrefrenceUtil.getString(this, "vin", ""));
                unlock(params1, "开锁成功");
            }
        } else {
            showProgressDialog();
            RequestParams params1 = new RequestParams();
            params1.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
            params1.put("order_id", order_id);
            params1.put("type", 1);
            params1.put("client_id", SharedPrefrenceUtil.getString(this, "vin", ""));
            unlock(params1, "开锁成功");
        }
    }

    /**
     * 关锁
     */
    private void closeDoor() {
        // Mirrors openDoor: Bluetooth with action value 14 when the adapter is on and the device
        // runs Lollipop or later, otherwise a server command with type 0.
        if (utils.getAdapter().isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                selectValue = 14;
                // 2 表示已连接
                if (utils.mConnectionState == MyApplication.BlueUtils.STATE_CONNECTED) {
                    utils.openclosedoor(selectValue);
                } else {
                    showBulueCloseDialog();
                    canscan = true;
                    utils.scanDevice(true);
                    //开始搜索15秒后停止搜蓝牙
                    if (utils.getAdapter().isEnabled()) {
                        // Same 15-second timeout as for unlocking; if the device was found first,
                        // canscan is false and the runnable does nothing.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (canscan) {
                                    utils.scanDevice(false);
                                    ToastUtil.shortToast(YongcheDetailAcitivty.this, "未搜索到车辆，请稍后重试");
                                    System.out.println("未搜索到车辆，请稍后重试");
                                    dissmissProgressDialog();
                                }
                            }
                        }, 15000);
                    }
                }
            } else {
                // Reached on devices below Lollipop with Bluetooth on. It sends the same server
                // lock request as the branch below, which handles an adapter that is switched off.
                showProgressDialog();
                RequestParams params1 = new RequestParams();
                params1.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
                params1.put("order_id", order_id);
                params1.put("type", 0);
                params1.put("client_id", SharedPrefrenceUtil.getString(this, "vin", ""));
                unlock(params1, "关锁成功");
            }
        } else {
            showProgressDialog();
            RequestParams params1 = new RequestParams();
            params1.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
            params1.put("order_id", order_id);
            params1.put("type", 0);
            params1.put("client_id", SharedPrefrenceUtil.getString(this, "vin", ""));
            unlock(params1, "关锁成功");
        }
    }
}
