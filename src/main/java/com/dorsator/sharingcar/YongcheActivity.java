/*
 * Lists cars in two tabs, mianduimian and zhandian, fetched by POST through AsyncHttpClient, and
 * lets a row tap apply for, cancel or open a car. onCreate starts one AMap location fix; when it
 * succeeds, it fills points and points2 in params and loads WangdianData. onCreate also opens a
 * WebSocket that binds its client_id to the user's token and handles the agree, refuse and
 * canceled_back message types. Both lists bind from the single zhandiandata list, so each success
 * path clears or appends to it before notifying an adapter. The shared fields index, page, params
 * and params1 decide which endpoint each reload, pull or tap uses.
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
import com.dorsator.refreshlib.view.PullToRefreshLayout;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

/**
 * Back and opening a car's details both start another activity and finish this one. Two
 * PullToRefreshLayout views page through results: refreshView for the SC_FACETOUSER_CARLIST
 * endpoint, and refreshViewK for the SC_USERCAR_OPONE or SC_USERCAR_GETCARS endpoints. Which
 * handler refreshViewK uses depends on the last listener registered.
 */
public class YongcheActivity extends AppCompatActivity {



    TextView mianduimian;
    TextView zhandian;
     RecyclerView mianduimian_list;
     RecyclerView zhandian_list;
    /**
     * Both tab adapters are DuimianListAdapter instances. duimianadapter is notified after
     * mianduimian loads, and zhandianadapter after zhandian or picked-dot loads. Both read their
     * rows from zhandiandata.
     */
    DuimianListAdapter duimianadapter;
    DuimianListAdapter zhandianadapter;
    LinearLayoutManager manager;
    LinearLayoutManager manager2;
    List<JSONObject> mianduimiandata;
    /**
     * Backing list for both RecyclerViews. Full loads clear it first, load-more appends, and
     * WangdianData appends without clearing, so callers that want a fresh list clear it before
     * calling WangdianData.
     */
    List<JSONObject> zhandiandata;
    /**
     * Request body for SC_FACETOUSER_CARLIST and SC_USERCAR_OPONE. onCreate puts token, page,
     * size, distance and distance2; the location fix adds points and points2. distance2 is removed
     * for mianduimian requests and put back for zhandian ones, and page is rewritten before each
     * request.
     */
    RequestParams params;
    /**
     * Request body for SC_USERCAR_GETCARS. It is filled only in onActivityResult after a dot is
     * picked, and each pick overwrites the previous dot's keys.
     */
    RequestParams params1;
    AsyncHttpClient client ;
    RelativeLayout tuijian;
    LinearLayout back;
    PullToRefreshLayout refreshView;
    PullToRefreshLayout refreshViewK;
    TextView wangdian_didian;
    TextView wangdian_weizhi;
    TextView no_data;
    TextView no_data_mian;
    ImageLoader loader;
    ImageView keyong_gr;
    LinearLayout wang_lin;
    LinearLayout mian_lin;
    /**
     * Mode switch read by the empty-view reloads, the row distance text and the row taps. The tab
     * clicks set it to 0 for mianduimian and 1 for zhandian, and onActivityResult sets it to 2
     * after a dot is picked. It starts at 1, matching the zhandian tab shown first.
     */
    int index = 1;
    /**
     * Autobahn WebSocket, connected in onCreate and disconnected in onDestroy.
     */
    WebSocketConnection connection;
    AMapLocationListener mLocationListener;
    //声明AMapLocationClient类对象
    AMapLocationClient mLocationClient = null;
    //声明AMapLocationClientOption对象
    AMapLocationClientOption mLocationOption = null;
    /**
     * One dialog shared by showProgressDialog and showProgressDataDialog; the last show call
     * decides its message and whether it can be cancelled.
     */
    private ProgressDialog progDialog = null;
    /**
     * Coordinates kept as strings. They come from the location fix and are overwritten by a picked
     * dot's coordinates in onActivityResult. They are then passed to WangdianListAcitivity and
     * sent as points and points2 with apply requests.
     */
    String Longitude ="";
    String Latitude ="";
    /**
     * Set to the tapped row's face_car_id just before an apply request is sent, and only logged
     * afterwards.
     */
    String face_car_id = "";
    /**
     * Page counter shared by every pull listener on both layouts. Refresh resets it to 1, and
     * load-more increments it before posting. The network-failure handlers decrement it again, so
     * the next load-more asks for the same page.
     */
    int page = 1;
    int totalPage = 0;
    /**
     * Read once in onCreate. A row tap goes ahead only when it equals "yes"; the other known
     * values open a dialog with msg that may route to another screen.
     */
    String dcState="";
    /**
     * Text read together with dcState and shown in those dialogs, or in a toast when dcState
     * matches none of the handled values.
     */
    String msg = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keyonglist_layout);
        // dcState and msg are not re-read later, so values saved while this activity is open only
        // apply on its next start.
        dcState = SharedPrefrenceUtil.getString(YongcheActivity.this,"dcState","");
        msg = SharedPrefrenceUtil.getString(YongcheActivity.this,"msg","");
        System.out.println("get的是："+dcState);

        wangdian_didian = (TextView) findViewById(R.id.wangdian_didian);
        back = (LinearLayout) findViewById(R.id.back);
        mianduimian = (TextView) findViewById(R.id.miandui_quche);
        zhandian = (TextView) findViewById(R.id.wangdian_quche);
        tuijian = (RelativeLayout) findViewById(R.id.tuijian);
        mianduimian_list = (RecyclerView) findViewById(R.id.mianduimian_list);
        zhandian_list = (RecyclerView) findViewById(R.id.keyong_list);
        wangdian_weizhi = (TextView) findViewById(R.id.wangdian_weizhi);
        refreshView = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        refreshViewK = (PullToRefreshLayout) findViewById(R.id.refresh_view_keyong);
        no_data = (TextView) findViewById(R.id.no_data);
        keyong_gr = (ImageView) findViewById(R.id.keyong_gr);
        wang_lin = (LinearLayout) findViewById(R.id.wang_lin);
        mian_lin = (LinearLayout) findViewById(R.id.mian_lin);
        no_data_mian = (TextView) findViewById(R.id.no_data_mian);
        zhandiandata = new ArrayList<JSONObject>();
        mianduimiandata = new ArrayList<JSONObject>();
        manager = new LinearLayoutManager(YongcheActivity.this);
        manager2 = new LinearLayoutManager(YongcheActivity.this);
        zhandianadapter = new DuimianListAdapter();
        duimianadapter = new DuimianListAdapter();
        new SocketClientAddress(Const.SC_SOCKET_IP, Const.SC_SOCKET_PORT);

            client = new AsyncHttpClient();
            client.setTimeout(30000);
            // The socket object exists before connect is called further down, so onDestroy can
            // always call disconnect on it.
            connection = new WebSocketConnection();

        client = new AsyncHttpClient();
        params = new RequestParams();
        params1 = new RequestParams();
        // ImageLoader is a process-wide singleton. It is initialised here with the default
        // configuration before any row calls displayImage.
        loader = ImageLoader.getInstance();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // The cancellable "正在定位" dialog stays up until the location listener either loads data
        // through WangdianData or reports a failed fix.
        showProgressDialog();
        // The token sent to the server is the stored user_id preference; size, distance and
        // distance2 come from Const.
        params.put("token",SharedPrefrenceUtil.getString(YongcheActivity.this,"user_id",""));
        params.put("page", "1");
        params.put("size", Const.SC_SIZE);
        params.put("distance", Const.SC_DISTANCE);
        params.put("distance2", Const.SC_DISTANCE2);
        // Only the location request is started here. The first zhandian list arrives after the
        // fix, through WangdianData called from the listener.
        initData();
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        manager2.setOrientation(LinearLayoutManager.VERTICAL);
        // Starting view state matches index 1: the zhandian area, its list and tuijian are
        // visible, and the mianduimian parts are hidden.
        wang_lin.setVisibility(View.VISIBLE);
        mian_lin.setVisibility(View.GONE);
        zhandian_list.setVisibility(View.VISIBLE);
        mianduimian_list.setVisibility(View.GONE);
        tuijian.setVisibility(View.VISIBLE);

        try {
            // A WebSocketException from connect is only printed. The HTTP lists still load, but no
            // socket messages arrive.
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
                    try {
                        JSONObject socketJO = new JSONObject(payload);
                        // Each message must be a JSON object with a type field. Unknown types fall
                        // through the switch, and malformed JSON or a missing key is only printed.
                        switch (socketJO.getString("type")){
                            case "init":
                                // On init, the server's client_id is posted with the user's token
                                // to SC_SOCKET_BIND. The reply is only printed and a failure is
                                // ignored.
                                RequestParams bindParams = new RequestParams();
                                bindParams.add("client_id",socketJO.getString("client_id"));
                                bindParams.add("token",SharedPrefrenceUtil.getString(YongcheActivity.this,"user_id",""));
                                client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_SOCKET_BIND, bindParams, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        super.onSuccess(statusCode, headers, response);
                                        System.out.println(response.toString());
                                    }

                                    @Override public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        super.onFailure(statusCode, headers, throwable, errorResponse);
                                    }
                                });
                                break;
                            case "app_user_agree_applay":
                                Log.d("socketJO======",socketJO.toString());
                                // These locals shadow the face_car_id field and are captured by
                                // the dialog listener. A message without data, face_car_id or
                                // face_user_id throws before any dialog appears.
                                final String face_car_id = socketJO.getJSONObject("data").getString("face_car_id");
                                final  String face_user_id = socketJO.getJSONObject("data").getString("face_user_id");
                                new CommomDialog(YongcheActivity.this, R.style.dialog, "对方同意了你的请求，是否确认用车？", new CommomDialog.OnCloseListener() {
                                    @Override
                                    public void onClick(Dialog dialog, boolean confirm) {
                                        // Confirming opens CheliangXiangqingActivity with the
                                        // current index and both ids; declining returns to
                                        // Main3Activity. Either way this activity finishes.
                                        if (confirm) {
                                            Intent i = new Intent(YongcheActivity.this,CheliangXiangqingActivity.class);
                                            i.putExtra("index", index);
                                            i.putExtra("face_car_id",face_car_id);
                                            i.putExtra("face_user_id",face_user_id);
                                            startActivity(i);
                                            finish();
                                            dialog.dismiss();
                                        } else {
                                            Intent i = new Intent(YongcheActivity.this, Main3Activity.class);
                                            startActivity(i);
                                            finish();
                                            dialog.dismiss();
                                        }

                                    }
                                }).setTitle("提示").show();
                                break;
                            case "app_user_refuse_applay":
                                Log.d("socketJO======",socketJO.toString());
                                new CommomDialog(YongcheActivity.this, R.style.dialog, "对方拒绝了你的申请，请重新选择车辆", new CommomDialog.OnCloseListener() {
                                    @Override
                                    public void onClick(Dialog dialog, boolean confirm) {
                                        // Both buttons behave the same: dismiss, then reload page
                                        // 1 of the mianduimian list. faceTofaceData brings up the
                                        // loading dialog itself.
                                        if (confirm) {
                                            dialog.dismiss();

                                            //面对面刷新数据
                                            params.put("page","1");
                                            faceTofaceData();
                                        } else {
                                            dialog.dismiss();

                                            //刷新面对面数据
                                            params.put("page","1");
                                            faceTofaceData();
                                        }

                                    }
                                }).setTitle("提示").show();
                                break;
                            case "app_user_canceled_back":
                                // This dialog is shown again inside faceTofaceData. Both calls use
                                // the one progDialog instance, so only one dialog appears.
                                showProgressDataDialog();
                                params.put("page","1");
                                faceTofaceData();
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

        zhandian_list.setLayoutManager(manager);
        mianduimian_list.setLayoutManager(manager2);
        zhandian_list.setAdapter(zhandianadapter);
        mianduimian_list.setAdapter(duimianadapter);

        // Pull handlers for the mianduimian list. They post params to SC_FACETOUSER_CARLIST, and
        // for each item they copy car_info into zhandiandata after adding the outer item's
        // distance, id (as face_car_id) and is_applying.
        refreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Refresh always asks for page 1, so the clear below always runs on a 200
                // response.
                page = 1;
                params.put("page", page);
                client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_FACETOUSER_CARLIST, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.d("res", response.toString());
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("200")) {
                                if (page == 1) {
                                    zhandiandata.clear();
                                }
                                JSONArray jsonArray = response.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    // Example: {id: 7, distance: "1.5", is_applying: "0",
                                    // car_info: {...}} becomes car_info with face_car_id "7",
                                    // distance "1.5" and is_applying "0" added, which are the keys
                                    // DuimianListAdapter reads. A missing key throws JSONException
                                    // and keeps the rows added so far.
                                    JSONObject carInfo = jo.getJSONObject("car_info");
                                    carInfo.put("distance", jo.getString("distance"));
                                    carInfo.put("face_car_id",jo.getString("id"));
                                    carInfo.put("is_applying",jo.getString("is_applying"));
                                    zhandiandata.add(carInfo);
                                }

                                // When there are rows, refreshView is shown and refreshViewK
                                // hidden. When there are none, both are hidden and no_data_mian is
                                // shown; tapping it reloads the list.
                                if (zhandiandata.size() > 0) {
                                    no_data_mian.setVisibility(View.GONE);
                                    refreshView.setVisibility(View.VISIBLE);
                                    refreshViewK.setVisibility(View.GONE);
                                } else {
                                    no_data_mian.setVisibility(View.VISIBLE);
                                    refreshView.setVisibility(View.GONE);
                                    refreshViewK.setVisibility(View.GONE);
                                }
                                duimianadapter.notifyDataSetChanged();
                                if (page == 1) {
                                    refreshView.refreshFinish(0);
                                } else {
                                    refreshView.loadmoreFinish(0);
                                }
                            } else {
                                // A non-200 code shows the server's msg and ends the refresh with
                                // refreshFinish(1). A JSON error ends it with refreshFinish(0) or
                                // loadmoreFinish(0), chosen by page.
                                Toast.makeText(YongcheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                refreshView.refreshFinish(1);
                            }
                        } catch (JSONException e) {
                            if (page == 1) {
                                refreshView.refreshFinish(0);
                            } else {
                                refreshView.loadmoreFinish(0);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        super.onFailure(statusCode, headers, responseString, throwable);
                        refreshView.refreshFinish(1);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });

            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Load-more raises page before posting, so the request asks for the page after the
                // last one loaded. A successful result is appended without clearing.
                page++;
                params.put("page", page);
                client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_FACETOUSER_CARLIST, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("200")) {
                                if (page == 1) {
                                    zhandiandata.clear();
                                }
                                JSONArray jsonArray = response.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    JSONObject carInfo = jo.getJSONObject("car_info");
                                    carInfo.put("distance", jo.getString("distance"));
                                    carInfo.put("face_car_id",jo.getString("id"));
                                    carInfo.put("is_applying",jo.getString("is_applying"));
                                    zhandiandata.add(carInfo);
                                }
                                duimianadapter.notifyDataSetChanged();
                                // An empty data array ends the load with loadmoreFinish(2) instead
                                // of 0. The array from getJSONArray is never null here, so only
                                // its length decides.
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    refreshView.loadmoreFinish(0);
                                } else {
                                    refreshView.loadmoreFinish(2);
                                }
                            } else {
                                Toast.makeText(YongcheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                refreshView.loadmoreFinish(1);
                            }
                        } catch (JSONException e) {
                            refreshView.loadmoreFinish(1);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // Example: page 2 is loaded and the user pulls up, so page becomes 3. If
                        // the network then fails, page drops back to 2, and the next pull asks for
                        // page 3 again.
                        page--;
                        refreshView.loadmoreFinish(1);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            }
        });

        // Pull handlers for the zhandian list. They post params to SC_USERCAR_OPONE and read rows
        // from data.data.list, the same path WangdianData uses. The zhandian tab click registers
        // an identical set later, and onActivityResult replaces them with GETCARS handlers.
        refreshViewK.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                page = 1;
                params.put("page", page);
                client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_USERCAR_OPONE, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.d("网点下拉", response.toString());
                        Log.d("参数", Longitude + "," + Latitude);
                        try {
                            if (response.getString("code").equals("200")) {
                                if (page == 1) {
                                    zhandiandata.clear();
                                }
                                // OPONE nests the car array two levels deep as data.data.list. Any
                                // missing level throws JSONException and goes to the catch below.
                                JSONArray clArray = response.getJSONObject("data").getJSONObject("data").getJSONArray("list");
                                for (int i = 0; i < clArray.length(); i++) {
                                    zhandiandata.add(clArray.getJSONObject(i));
                                }
                                // Unlike the mianduimian handlers, this one keeps refreshViewK
                                // visible even with zero rows, and shows no_data next to it.
                                if (zhandiandata.size() > 0) {
                                    no_data.setVisibility(View.GONE);
                                    refreshView.setVisibility(View.GONE);
                                    refreshViewK.setVisibility(View.VISIBLE);
                                } else {
                                    no_data.setVisibility(View.VISIBLE);
                                    refreshView.setVisibility(View.GONE);
                                    refreshViewK.setVisibility(View.VISIBLE);
                                }

                                zhandianadapter.notifyDataSetChanged();
                                if (page == 1) {
                                    refreshViewK.refreshFinish(0);
                                } else {
                                    refreshViewK.loadmoreFinish(0);
                                }
                            } else {
                                Toast.makeText(YongcheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                refreshViewK.refreshFinish(1);
                            }
                        } catch (JSONException e) {
                            if (page == 1) {
                                refreshViewK.refreshFinish(0);
                            } else {
                                refreshViewK.loadmoreFinish(0);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        super.onFailure(statusCode, headers, responseString, throwable);
                        refreshViewK.refreshFinish(1);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Same page arithmetic as the mianduimian load-more: increment before posting, and
                // undo it on a network failure.
                page++;
                params.put("page", page);
                client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_USERCAR_OPONE, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.d("网点上拉", response.toString());
                        Log.d("参数", Longitude + "," + Latitude);
                        try {
                            if (response.getString("code").equals("200")) {
                                if (page == 1) {
                                    zhandiandata.clear();
                                }
                                JSONArray clArray = response.getJSONObject("data").getJSONObject("data").getJSONArray("list");
                                for (int i = 0; i < clArray.length(); i++) {
                                    zhandiandata.add(clArray.getJSONObject(i));
                                }

                                zhandianadapter.notifyDataSetChanged();
                                // A page that returns an empty list ends with loadmoreFinish(2). A
                                // non-200 code ends with 1 and shows no toast.
                                if (clArray != null && clArray.length() > 0) {
                                    refreshViewK.loadmoreFinish(0);
                                } else {
                                    refreshViewK.loadmoreFinish(2);
                                }
                            } else {
                                refreshViewK.loadmoreFinish(1);
                            }
                        } catch (JSONException e) {
                            refreshViewK.loadmoreFinish(1);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // Rolls page back so that a retried pull asks for the same page that
                        // failed.
                        page--;
                        refreshViewK.loadmoreFinish(1);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            }
        });

        // 面对面用车
        mianduimian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mianduimian.setBackgroundResource(R.drawable.textview_bottom_border);
                zhandian.setBackgroundColor(Color.parseColor("#ffffff"));
                mianduimian.setTextColor(Color.parseColor("#3D3D3D"));
                zhandian.setTextColor(Color.parseColor("#BFBFBF"));
                wang_lin.setVisibility(View.GONE);
                mian_lin.setVisibility(View.VISIBLE);
                zhandian_list.setVisibility(View.GONE);
                mianduimian_list.setVisibility(View.VISIBLE);
                tuijian.setVisibility(View.GONE);
                page = 1;
                index = 0;
                zhandiandata.clear();
                params.remove("distance2");
                params.put("page", page);
                // faceTofaceData immediately calls showProgressDataDialog on the same dialog. The
                // message then becomes "正在加载" and the dialog stops being cancellable.
                showProgressDialog();
                faceTofaceData();
            }
        });

        // 网点用车
        zhandian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mianduimian.setBackgroundColor(Color.parseColor("#ffffff"));
                zhandian.setBackgroundResource(R.drawable.textview_bottom_border);
                mianduimian.setTextColor(Color.parseColor("#BFBFBF"));
                zhandian.setTextColor(Color.parseColor("#3D3D3D"));
                wang_lin.setVisibility(View.VISIBLE);
                mian_lin.setVisibility(View.GONE);
                zhandian_list.setVisibility(View.VISIBLE);
                mianduimian_list.setVisibility(View.GONE);
                page = 1;
                index = 1;
                tuijian.setVisibility(View.VISIBLE);

                // WangdianData appends rather than replaces, so the list is cleared here first;
                // otherwise the previous tab's rows would stay.
                zhandiandata.clear();
                params.put("distance2", Const.SC_DISTANCE2);
                params.put("page", page);
                showProgressDataDialog();
                Log.d("用车参数======", "page=" + page);
                WangdianData();
                // Puts the OPONE pull handlers back on refreshViewK. This replaces the GETCARS
                // handlers that onActivityResult installs after a dot is picked, so pulling the
                // zhandian list follows params again.
                refreshViewK.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                        page = 1;
                        params.put("page", page);
                        client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_USERCAR_OPONE, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                Log.d("网点下拉", response.toString());
                                Log.d("参数", Longitude + "," + Latitude);
                                try {
                                    if (response.getString("code").equals("200")) {
                                        if (page == 1) {
                                            zhandiandata.clear();
                                        }
                                        JSONArray clArray = response.getJSONObject("data").getJSONObject("data").getJSONArray("list");
                                        for (int i = 0; i < clArray.length(); i++) {
                                            zhandiandata.add(clArray.getJSONObject(i));
                                        }
                                        if (zhandiandata.size() > 0) {
                                            no_data.setVisibility(View.GONE);
                                            refreshView.setVisibility(View.GONE);
                                            refreshViewK.setVisibility(View.VISIBLE);
                                        } else {
                                            no_data.setVisibility(View.VISIBLE);
                                            refreshView.setVisibility(View.GONE);
                                            refreshViewK.setVisibility(View.VISIBLE);
                                        }

                                        zhandianadapter.notifyDataSetChanged();
                                        if (page == 1) {
                                            refreshViewK.refreshFinish(0);
                                        } else {
                                            refreshViewK.loadmoreFinish(0);
                                        }
                                    } else {
                                        Toast.makeText(YongcheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                        refreshViewK.refreshFinish(1);
                                    }
                                } catch (JSONException e) {
                                    if (page == 1) {
                                        refreshViewK.refreshFinish(0);
                                    } else {
                                        refreshViewK.loadmoreFinish(0);
                                    }
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                                super.onFailure(statusCode, headers, responseString, throwable);
                                refreshViewK.refreshFinish(1);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                onFailure(statusCode, headers, (String) null, throwable);
                            }
                        });
                    }

                    @Override
                    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                        page++;
                        params.put("page", page);
                        client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_USERCAR_OPONE, params, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                Log.d("网点上拉", response.toString());
                                Log.d("参数", Longitude + "," + Latitude);
                                try {
                                    if (response.getString("code").equals("200")) {
                                        if (page == 1) {
                                            zhandiandata.clear();
                                        }
                                        JSONArray clArray = response.getJSONObject("data").getJSONObject("data").getJSONArray("list");
                                        for (int i = 0; i < clArray.length(); i++) {
                                            zhandiandata.add(clArray.getJSONObject(i));
                                        }

                                        zhandianadapter.notifyDataSetChanged();
                                        if (clArray != null && clArray.length() > 0) {
                                            refreshViewK.loadmoreFinish(0);
                                        } else {
                                            refreshViewK.loadmoreFinish(2);
                                        }
                                    } else {
                                        refreshViewK.loadmoreFinish(1);
                                    }
                                } catch (JSONException e) {
                                    refreshViewK.loadmoreFinish(1);
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                                super.onFailure(statusCode, headers, responseString, throwable);
                                page--;
                                refreshViewK.loadmoreFinish(1);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                onFailure(statusCode, headers, (String) null, throwable);
                            }
                        });
                    }
                });
            }
        });

        // 推荐网点
        tuijian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(YongcheActivity.this, WangdianListAcitivity.class);
                i.putExtra("Longitude", Longitude);
                i.putExtra("Latitude", Latitude);
                // Request code 1 is the only one onActivityResult handles.
                startActivityForResult(i, 1);
            }
        });

        // Tap-to-reload on the empty view, dispatched by index. With 0 it reloads mianduimian
        // without distance2, and with 1 it reloads zhandian with distance2 restored. Any other
        // value reloads the picked dot's cars with params1. Each branch shows the loading dialog
        // first.
        no_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("index====",""+index);
                if (index == 0) {
                    showProgressDataDialog();
                    params.put("page", "1");
                    params.remove("distance2");
                    faceTofaceData();
                } else if (index == 1) {
                    showProgressDataDialog();
                    params.put("distance2", Const.SC_DISTANCE2);
                    params.put("page", "1");
                    WangdianData();
                } else {
                    showProgressDataDialog();
                    CheLiangList(params1);
                }
            }
        });
        // Same three-way reload for the mianduimian empty view.
        no_data_mian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("index====",""+index);
                if (index == 0) {
                    showProgressDataDialog();
                    params.put("page", "1");
                    params.remove("distance2");
                    faceTofaceData();
                } else if (index == 1) {
                    showProgressDataDialog();
                    params.put("distance2", Const.SC_DISTANCE2);
                    params.put("page", "1");
                    WangdianData();
                } else {
                    showProgressDataDialog();
                    CheLiangList(params1);
                }
            }
        });

        // Routes the on-screen back control through onBackPressed so both exits behave the same.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Back does not return to the previous activity. It starts Main3Activity and finishes this
     * one.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(YongcheActivity.this, Main3Activity.class);
        startActivity(i);
        finish();
    }

    //获取数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only request code 1 with RESULT_OK is handled. The picked dot's id, name, area,
        // coordinates and points values arrive as string extras.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    //拿到值后进行操作，将值设置给相应要返回的数据就行了
                    String dot_id = data.getStringExtra("dot_id");
                    String name = data.getStringExtra("name");
                    String area = data.getStringExtra("area");
                    // The picked dot's coordinates replace the fix from the location listener.
                    // Later apply requests and the next tuijian launch use them.
                    Longitude = data.getStringExtra("Longitude");
                    Latitude = data.getStringExtra("Latitude");
                    String points = data.getStringExtra("points");
                    String points2 = data.getStringExtra("points2");
                    page = 1;

                    // index 2 makes the empty views reload through CheLiangList, makes rows show
                    // road2-based distance, and makes row taps open the detail screen.
                    index = 2;

                    wangdian_didian.setText(name);
                    wangdian_weizhi.setText(area);
                    // params1 is reused across picks. Each put overwrites the previous dot's
                    // value, and page restarts at "1".
                    params1.put("token", SharedPrefrenceUtil.getString(YongcheActivity.this, "user_id", ""));
                    params1.put("page", "1");
                    params1.put("size", Const.SC_SIZE);
                    params1.put("points", points);
                    params1.put("points2", points2);
                    params1.put("dot_id", dot_id);
                    params1.put("distance", Const.SC_DISTANCE);
                    Log.d("params1===", "dot_id=" + dot_id);
                    showProgressDataDialog();
                    // The picked dot's name and area are already in the header, so only the car
                    // list is fetched here.
                    CheLiangList(params1);
                    // The empty views get new listeners with the same index dispatch as in
                    // onCreate. The no_data_mian one also logs index.
                    no_data.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (index == 0) {
                                showProgressDataDialog();
                                params.put("page","1");
                                params.remove("distance2");
                                faceTofaceData();
                            } else if (index == 1) {
                                showProgressDataDialog();
                                params.put("distance2", Const.SC_DISTANCE2);
                                params.put("page","1");
                                WangdianData();
                            } else {
                                showProgressDataDialog();
                                CheLiangList(params1);
                            }
                        }
                    });
                    no_data_mian.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("index====",""+index);
                            if (index == 0) {
                                showProgressDataDialog();
                                params.put("page","1");
                                params.remove("distance2");
                                faceTofaceData();
                            } else if (index == 1) {
                                showProgressDataDialog();
                                params.put("distance2", Const.SC_DISTANCE2);
                                params.put("page","1");
                                WangdianData();
                            } else {
                                showProgressDataDialog();
                                CheLiangList(params1);
                            }
                        }
                    });
                    // Replaces the refreshViewK pull handlers so that pulling now pages through
                    // SC_USERCAR_GETCARS with params1. The zhandian tab click installs the OPONE
                    // handlers again.
                    refreshViewK.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                            page = 1;
                            params1.put("page",page);
                            client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_USERCAR_GETCARS, params1, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    try {
                                        if (response.getString("code").equals("200")) {
                                            if (page == 1) {
                                                zhandiandata.clear();
                                            }
                                            // GETCARS returns a flat data array of car objects,
                                            // unlike OPONE's data.data.list, and the objects are
                                            // added as they arrive.
                                            JSONArray jsonArray = response.getJSONArray("data");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                zhandiandata.add(jsonArray.getJSONObject(i));
                                            }
                                            if (zhandiandata.size() > 0) {
                                                no_data.setVisibility(View.GONE);
                                                refreshView.setVisibility(View.GONE);
                                                refreshViewK.setVisibility(View.VISIBLE);
                                            } else {
                                                no_data.setVisibility(View.VISIBLE);
                                                refreshView.setVisibility(View.GONE);
                                                // With zero rows, this handler hides refreshViewK as
                                                // well, so only no_data stays visible.
                                                refreshViewK.setVisibility(View.GONE);
                                            }
                                            zhandianadapter.notifyDataSetChanged();
                                            if (page == 1) {
                                                refreshViewK.refreshFinish(0);
                                            } else {
                                                refreshViewK.loadmoreFinish(0);
                                            }
                                        } else {
                                            Toast.makeText(YongcheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                            refreshViewK.refreshFinish(1);
                                        }
                                    } catch (JSONException e) {
                                        if (page == 1) {
                                            refreshViewK.refreshFinish(0);
                                        } else {
                                            refreshViewK.loadmoreFinish(0);
                                        }
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                                    super.onFailure(statusCode, headers, responseString, throwable);
                                    refreshViewK.refreshFinish(1);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    onFailure(statusCode, headers, (String) null, throwable);
                                }
                            });
                        }

                        @Override
                        public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                            page++;
                            params1.put("page",page);
                            client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_USERCAR_GETCARS, params1, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    try {
                                        if (response.getString("code").equals("200")) {
                                            if (page == 1) {
                                                zhandiandata.clear();
                                            }
                                            JSONArray jsonArray = response.getJSONArray("data");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                zhandiandata.add(jsonArray.getJSONObject(i));
                                            }
                                            zhandianadapter.notifyDataSetChanged();
                                            // An empty page ends with loadmoreFinish(2). A non-200
                                            // code or a JSON error ends with 1.
                                            if (jsonArray != null && jsonArray.length() > 0) {
                                                refreshViewK.loadmoreFinish(0);
                                            } else {
                                                refreshViewK.loadmoreFinish(2);
                                            }
                                        } else {
                                            refreshViewK.loadmoreFinish(1);
                                        }
                                    } catch (JSONException e) {
                                        refreshViewK.loadmoreFinish(1);
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                                    super.onFailure(statusCode, headers, responseString, throwable);
                                    // Rolls page back after a network failure so that the next
                                    // pull retries the same page of the picked dot's cars.
                                    page--;
                                    refreshViewK.loadmoreFinish(1);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    onFailure(statusCode, headers, (String) null, throwable);
                                }
                            });
                        }
                    });
                }
                break;
        }
    }

    /**
     * Requests a single AMap fix. The listener loads the zhandian list from it and then stops the
     * client, so location only drives the first load of each activity start.
     */
    void initData() {
        mLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A null location is ignored. A non-zero error code is logged and toasted, and the
                // "正在定位" dialog is dismissed with no retry.
                if (null != aMapLocation) {
                    if (aMapLocation.getErrorCode() == 0) {
                        //可在其中解析amapLocation获取相应内容。
                        params.put("points", aMapLocation.getLongitude());
                        Longitude = aMapLocation.getLongitude() + "";
                        params.put("points2", aMapLocation.getLatitude());
                        Latitude = aMapLocation.getLatitude() + "";
                        // WangdianData is called with the coordinates in place, and the list is
                        // still empty from onCreate, so its append gives a fresh list.
                        WangdianData();
                        mLocationClient.stopLocation();
                    } else {
                        //定位失败
                        Log.e("AmapError", "location Error, ErrCode:"
                                + aMapLocation.getErrorCode() + ", errInfo:"
                                + aMapLocation.getErrorInfo());
                        Toast.makeText(YongcheActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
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
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The options ask for high-accuracy mode, a 15000 ms network timeout and no cached fix.
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setHttpTimeOut(15000);
        mLocationOption.setLocationCacheEnable(false);
        mLocationClient.setLocationOption(mLocationOption);

        // Results arrive through mLocationListener set above. onDestroy also stops the client in
        // case no fix came in.
        mLocationClient.startLocation();

    }

    /**
     * Loads the mianduimian list from SC_FACETOUSER_CARLIST with params as callers set it,
     * normally page 1 without distance2. Every outcome, including JSON errors and network
     * failures, dismisses the loading dialog.
     */
    void faceTofaceData() {
        showProgressDataDialog();
        client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_FACETOUSER_CARLIST, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d("res", response.toString());
                try {
                    if (response.getString("code").equals("200")) {
                        // On a 200 response the list is replaced, not appended, so a reload never
                        // duplicates rows.
                        zhandiandata.clear();
                        JSONArray jsonArray = response.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            JSONObject carInfo = jo.getJSONObject("car_info");
                            carInfo.put("distance", jo.getString("distance"));
                            carInfo.put("face_car_id",jo.getString("id"));
                            carInfo.put("is_applying",jo.getString("is_applying"));
                            zhandiandata.add(carInfo);
                        }

                        // Rows show refreshView and hide refreshViewK. With none, both are hidden
                        // and no_data_mian becomes the reload target.
                        if (zhandiandata.size() > 0) {
                            no_data_mian.setVisibility(View.GONE);
                            refreshView.setVisibility(View.VISIBLE);
                            refreshViewK.setVisibility(View.GONE);
                        } else {
                            no_data_mian.setVisibility(View.VISIBLE);
                            refreshView.setVisibility(View.GONE);
                            refreshViewK.setVisibility(View.GONE);
                        }
                        duimianadapter.notifyDataSetChanged();
                        dissmissProgressDialog();
                    } else {
                        Toast.makeText(YongcheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
            }

            // The string-body failure forwards to the JSONObject overload with a null object, so
            // both failure kinds toast and dismiss the same way.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Loads the zhandian list from SC_USERCAR_OPONE with params. It also writes the dot_info name
     * and area into the header. Rows are appended, so callers clear zhandiandata first when they
     * want a fresh list.
     */
    void WangdianData() {
        showProgressDataDialog();
        client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_USERCAR_OPONE, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        Log.d("网点车辆",response.toString());
                        // The header text and the list both come from data.data. A missing
                        // dot_info throws before any row is added, and the dialog is closed in the
                        // catch.
                        JSONObject jsonObject = response.getJSONObject("data").getJSONObject("data");
                        JSONObject wdObject = jsonObject.getJSONObject("dot_info");
                        wangdian_didian.setText(wdObject.getString("name"));
                        wangdian_weizhi.setText(wdObject.getString("area"));
                        JSONArray clArray = jsonObject.getJSONArray("list");
                        for (int i = 0; i < clArray.length(); i++) {
                            zhandiandata.add(clArray.getJSONObject(i));
                        }
                        if (zhandiandata.size() > 0) {
                            no_data.setVisibility(View.GONE);
                            refreshView.setVisibility(View.GONE);
                            refreshViewK.setVisibility(View.VISIBLE);
                        } else {
                            no_data.setVisibility(View.VISIBLE);
                            refreshView.setVisibility(View.GONE);
                            // With zero rows both pull layouts are hidden, so no_data is the only
                            // visible way to reload.
                            refreshViewK.setVisibility(View.GONE);
                        }
                        zhandianadapter.notifyDataSetChanged();
                        dissmissProgressDialog();
                    } else {
                        Toast.makeText(YongcheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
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
     * Posts an apply for one mianduimian car. On a 200 response a dialog reports the pending
     * request, and either button reloads page 1, so the row picks up its new is_applying label.
     * The answer later arrives over the WebSocket as agree or refuse.
     */
    void facetofaceApplyCar(RequestParams params2) {
        client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_FACETOUSE_APPLYCAR, params2, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (response.getString("code").equals("200")) {

                        new CommomDialog(YongcheActivity.this, R.style.dialog, "你正向对方申请用车，请耐心等待对方确认", new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    dialog.dismiss();

                                    //刷新面对面数据
                                    params.put("page","1");
                                    faceTofaceData();
                                } else {
                                    dialog.dismiss();

                                    //刷新面对面数据
                                    params.put("page","1");
                                    faceTofaceData();
                                }

                            }
                        }).setTitle("提示").show();
                    } else {
                        // A non-200 reply is read as a nested msg object holding a msg string. A
                        // JSONException there is only printed and no toast appears.
                        Toast.makeText(YongcheActivity.this, response.getJSONObject("msg").getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A network failure only toasts. The list is not reloaded and no dialog is involved.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Posts a cancel for one pending mianduimian apply. After any successful HTTP reply, whether
     * the code is 200 or not, page 1 is reloaded so the row label follows the server state. A
     * network failure only toasts.
     */
    void facetofaceCancelCar(RequestParams params3) {
        client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_FACETOUSE_APPLYUSERWAITCANCEL, params3, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (response.getString("code").equals("200")) {
                        Toast.makeText(YongcheActivity.this, "已取消申请", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(YongcheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //刷新面对面数据
                params.put("page","1");
                // The reload runs after the try block, so it happens even when the reply's code or
                // msg could not be read.
                faceTofaceData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * The parameter shadows the params1 field; the shown callers pass that field. On a 200
     * response the list is replaced with the flat data array from SC_USERCAR_GETCARS, and every
     * outcome dismisses the loading dialog.
     */
    void CheLiangList(RequestParams params1) {
        showProgressDataDialog();
        client.post(YongcheActivity.this, Const.SC_HOST + Const.SC_USERCAR_GETCARS, params1, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        Log.d("车辆列表",response.toString());
                        // Clearing here, unlike in WangdianData, makes repeated taps on no_data
                        // return the same rows instead of adding more.
                        zhandiandata.clear();
                        JSONArray jsonArray = response.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            zhandiandata.add(jsonArray.getJSONObject(i));
                        }
                        if (zhandiandata.size() > 0) {
                            no_data.setVisibility(View.GONE);
                            refreshView.setVisibility(View.GONE);
                            refreshViewK.setVisibility(View.VISIBLE);
                        } else {
                            no_data.setVisibility(View.VISIBLE);
                            refreshView.setVisibility(View.GONE);
                            // With zero rows both pull layouts are hidden and only no_data remains
                            // visible.
                            refreshViewK.setVisibility(View.GONE);
                        }
                        zhandianadapter.notifyDataSetChanged();
                        dissmissProgressDialog();
                    } else {
                        Toast.makeText(YongcheActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(YongcheActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the socket and the location client together. Both are created in onCreate before
        // any early return could skip them.
        connection.disconnect();
        mLocationClient.stopLocation();
    }

    /**
     * Row adapter over keyonglist_item2 that also takes its count from zhandiandata. Its
     * ItemHolder finds zhandian_name and zhandian_juli in each row.
     */
    class ZhandianListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new ItemHolder(LayoutInflater.from(YongcheActivity.this).inflate(R.layout.keyonglist_item2, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        class ItemHolder extends RecyclerView.ViewHolder {

            TextView zhandian_name;
            TextView zhandian_juli;

            public ItemHolder(View itemView) {
                super(itemView);

                zhandian_name = (TextView) itemView.findViewById(R.id.zhandian_name);
                zhandian_juli = (TextView) itemView.findViewById(R.id.zhandian_juli);
            }
        }

        @Override
        public int getItemCount() {
            return zhandiandata.size();
        }
    }

    /**
     * Car row adapter over keyonglist_item, used for both tabs and reading zhandiandata. The row
     * text and the tap action depend on index and dcState as they are at bind time and tap time.
     */
    class DuimianListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new ItemHolder(LayoutInflater.from(YongcheActivity.this).inflate(R.layout.keyonglist_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            // The row's JSON object is captured for the tap handler, so a tap acts on the object
            // that was bound, even if the list has changed since.
            final JSONObject jo = zhandiandata.get(position);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tap goes ahead only when dcState is "yes". Each other known value shows
                    // msg in a dialog, and unknown values show it in a toast.
                    if (dcState.equals("yes")){
                        // In the mianduimian mode, is_applying "0" sends an apply and any other
                        // value sends a cancel. A row without is_applying throws, and the tap only
                        // prints the error.
                        if (index == 0) {
                            try {
                                if (jo.getString("is_applying").equals("0")) {
                                    RequestParams params2 = new RequestParams();
                                    params2.put("token", SharedPrefrenceUtil.getString(YongcheActivity.this, "user_id", ""));
                                    params2.put("points", Longitude);
                                    params2.put("points2", Latitude);
                                    try {
                                        // If face_car_id is missing, the exception is printed and
                                        // the apply request still goes out without that key.
                                        face_car_id = jo.getString("face_car_id");
                                        params2.put("face_car_id", jo.getString("face_car_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d("params2===", "face_car_id=" + face_car_id);
                                    facetofaceApplyCar(params2);
                                } else {
                                    RequestParams params3 = new RequestParams();
                                    params3.put("token", SharedPrefrenceUtil.getString(YongcheActivity.this, "user_id", ""));
                                    params3.put("face_car_id", jo.getString("face_car_id"));
                                    facetofaceCancelCar(params3);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // In index 1 or 2, a tap opens CheliangXiangqingActivity with index,
                            // car_id (from id) and user_id, then finishes. A missing key is
                            // printed and the intent goes out without it.
                            showProgressDataDialog();
                            Intent i = new Intent(YongcheActivity.this, CheliangXiangqingActivity.class);
                            i.putExtra("index", index);
                            try {
                                i.putExtra("car_id", jo.getString("id"));
                                i.putExtra("user_id",jo.getString("user_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(i);
                            finish();
                            dissmissProgressDialog();
                        }
                    }else if (dcState.equals("deposit")){
                        new CommomDialog(YongcheActivity.this, R.style.dialog, msg, new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    Intent i = new Intent(YongcheActivity.this,QianbaoActivity.class);
                                    startActivity(i);
                                    finish();
                                    dialog.dismiss();
                                }

                            }
                        }).setTitle("提示").show();
                    }else if (dcState.equals("currency")){
                        new CommomDialog(YongcheActivity.this, R.style.dialog, msg, new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    Intent i = new Intent(YongcheActivity.this,QianbaoActivity.class);
                                    startActivity(i);
                                    finish();
                                    dialog.dismiss();
                                }

                            }
                        }).setTitle("提示").show();
                    }else if (dcState.equals("no_settlement")){
                        new CommomDialog(YongcheActivity.this, R.style.dialog, msg, new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    Intent i = new Intent(YongcheActivity.this,OrderListActivity.class);
                                    i.putExtra("type","0");
                                    startActivity(i);
                                    finish();
                                    dialog.dismiss();
                                }

                            }
                        }).setTitle("提示").show();
                    }else if (dcState.equals("need_auth")){
                        new CommomDialog(YongcheActivity.this, R.style.dialog, msg, new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    dialog.dismiss();
                                    Intent i = new Intent(YongcheActivity.this,ShimingActivity.class);
                                    i.putExtra("shimingState","0");
                                    startActivity(i);
                                    finish();
                                }

                            }
                        }).setTitle("提示").show();
                    }else if (dcState.equals("wait_auth")){
                        new CommomDialog(YongcheActivity.this, R.style.dialog, msg, new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    dialog.dismiss();
                                }

                            }
                        }).setTitle("提示").show();
                    }else if (dcState.equals("cancel_three")){
                        new CommomDialog(YongcheActivity.this, R.style.dialog, msg+",今天不可以再用车！", new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    dialog.dismiss();
                                }

                            }
                        }).setTitle("提示").show();
                    }else if (dcState.equals("wait_draw")){
                        new CommomDialog(YongcheActivity.this, R.style.dialog, msg, new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    dialog.dismiss();
                                }

                            }
                        }).setTitle("提示").show();
                    }else {
                        Toast.makeText(YongcheActivity.this,msg,Toast.LENGTH_SHORT).show();
                    }



                }
            });
            try {
                // isNull is true for both an absent key and a JSON null. In those cases the button
                // text is not set and keeps whatever the recycled holder showed.
                if (!jo.isNull("is_applying")){

                    if (jo.getString("is_applying").equals("0")){
                        itemHolder.yongche.setText("申请用车");
                    }else{
                        itemHolder.yongche.setText("取消申请");
                    }
                }
                loader.displayImage("http://" + jo.getString("image"), itemHolder.car_img);
                // Example: type "A", model "0", site "5" gives "A 自动档 (5座)". Any model other than
                // "0" picks the second label.
                itemHolder.car_type.setText(jo.getString("type") + " " + (jo.getString("model").equals("0") ? "自动档" : "手动档") + " (" + jo.getString("site") + "座)");
                itemHolder.car_num.setText(jo.getString("brand_num"));
                itemHolder.car_price_g.setText(jo.getString("price"));
                itemHolder.car_price_f.setText(jo.getString("price2"));
                itemHolder.car_pow.setText("约" + jo.getString("power") + "%");
                // The mianduimian rows carry distance, copied in from the outer item. The zhandian
                // and picked-dot rows use road2 instead, scaled by 0.1.
                if (index == 0) {

                        Double distanceKm = Double.parseDouble(jo.getString("distance"));
                        // Rounds to two decimals: "1.2345" becomes 123.45, Math.round gives 123,
                        // and 123/100f gives 1.23, which shows as "距离约1.23km".
                        float car_juli = Math.round(distanceKm * 100) / 100f;
                        itemHolder.car_juli.setText("距离约"+car_juli+"km");

                } else {
                      // Example: road2 "25" times 0.1 gives 2.5, times 100 gives 250, and 250/100f
                      // gives 2.5, which shows as "约2.5km". A non-numeric road2 throws
                      // NumberFormatException, which the JSONException catch does not handle.
                      Double road2Km = Double.parseDouble(jo.getString("road2")) * 0.1;
                        float car_juli = Math.round(road2Km * 100) / 100f;
                        itemHolder.car_juli.setText("约" + car_juli + "km");

                }
                // user_id "0" hides keyong_gr and uses the battery, map and login_btn styles. Any
                // other user_id shows keyong_gr with the blue variants. A missing key stops
                // binding here, leaving the fields set earlier.
                if (jo.getString("user_id").equals("0")){
                    itemHolder.keyong_gr.setVisibility(View.GONE);
                    itemHolder.battery.setImageResource(R.drawable.battery);
                    itemHolder.map.setImageResource(R.drawable.map);
                    itemHolder.yongche.setBackgroundResource(R.drawable.login_btn);
                    itemHolder.yongche.setTextColor(Color.parseColor("#845C01"));
                }else {
                    itemHolder.keyong_gr.setVisibility(View.VISIBLE);
                    itemHolder.battery.setImageResource(R.drawable.battery_blue);
                    itemHolder.map.setImageResource(R.drawable.map_blue);
                    itemHolder.yongche.setBackgroundResource(R.drawable.btn_blue);
                    itemHolder.yongche.setTextColor(Color.parseColor("#ffffff"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return zhandiandata.size();
        }

        /**
         * Views of one keyonglist_item row, looked up once when the holder is created and reused
         * on each bind.
         */
        class ItemHolder extends RecyclerView.ViewHolder {

           TextView car_pow;
           TextView car_juli;
           TextView car_num;
           TextView car_type;
           ImageView car_img;
           TextView yongche;
           TextView car_price_g;
           TextView car_price_f;
           ImageView keyong_gr;
           ImageView battery;
           ImageView map;

            public ItemHolder(View itemView) {
                super(itemView);

                car_pow = (TextView) itemView.findViewById(R.id.car_pow);
                car_juli = (TextView) itemView.findViewById(R.id.car_jjuli);
                car_num = (TextView) itemView.findViewById(R.id.car_num);
                car_type = (TextView) itemView.findViewById(R.id.car_type);
                car_img = (ImageView) itemView.findViewById(R.id.keyongdetail_img);
                yongche = (TextView) itemView.findViewById(R.id.yongche);
                car_price_g = (TextView) itemView.findViewById(R.id.car_price_g);
                car_price_f = (TextView) itemView.findViewById(R.id.car_price_f);
                keyong_gr = (ImageView) itemView.findViewById(R.id.keyong_gr);
                battery = (ImageView) itemView.findViewById(R.id.battery);
                map = (ImageView) itemView.findViewById(R.id.map);
            }
        }
    }

    /**
     * 隐藏进度框
     */

    private void dissmissProgressDialog() {
        // 关掉进度框
        if (progDialog != null) {
            // Does nothing if neither show method has created the dialog yet. Otherwise it hides
            // the shared instance, which a later show call can bring back.
            progDialog.dismiss();
        }
    }
    /**
     * 显示进度框
     */

    private void showProgressDialog() {
        // Lazily creates the shared dialog and shows it as cancellable with "正在定位". It is used
        // while waiting for the location fix and on the mianduimian tab click.
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.setMessage("正在定位");
        progDialog.show();
    }

    /**
     * Same shared dialog, but not cancellable and showing "正在加载". Every list loader calls it
     * before posting, and the matching dismiss comes from that loader's callbacks.
     */
    private void showProgressDataDialog() {
        if (progDialog == null)
            progDialog = new ProgressDialog(this);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }

}
