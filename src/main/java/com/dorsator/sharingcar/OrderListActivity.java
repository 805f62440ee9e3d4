/*
 * Shows the signed-in user's car-sharing orders in two tabs, weiwancheng (type "0") and yiwancheng
 * (type "1"), and lets the user pull to refresh or load more pages. Each tab click resets page to
 * 1 and posts the shared params to the same endpoint with the tab's type. The response fills
 * datalist, which ListAdapter renders. Type "0" responses carry one JSON object in "data", while
 * type "1" responses carry an array. The type field is read by the request handlers, the adapter's
 * bindings and the row click, so it must match the tab that was last loaded.
 */
package com.dorsator.sharingcar;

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
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.refreshlib.view.PullToRefreshLayout;
import com.dorsator.refreshlib.view.PullableListView;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

/**
 * Activity state is shared by every callback. Requests run asynchronously, so the handlers read
 * type and page when the response arrives, not when the request was sent.
 */
public class OrderListActivity extends AppCompatActivity {
    LinearLayout back;
    TextView weiwancheng, yiwancheng;
    RecyclerView list;
    PullableListView listView;
    PullToRefreshLayout refreshView;
    TextView no_data;

    AsyncHttpClient client;
    ListAdapter adapter;
    /**
     * Backing list for ListAdapter. It is cleared and refilled only inside response handlers, and
     * each change is followed by notifyDataSetChanged.
     */
    List<JSONObject> datalist;
    LinearLayoutManager manager;
    /**
     * Params for the initial load, tab switches and the no_data retry. Their "page" stays "1", so
     * those paths always fetch the first page.
     */
    RequestParams params;
    ImageLoader loader;
    /**
     * Current tab: "0" or "1". It is sent as the request type and chooses how responses are parsed
     * and how rows are labelled.
     */
    String type="0";
    /**
     * A single dialog is created lazily and reused by showProgressDialog and
     * dissmissProgressDialog.
     */
    private ProgressDialog progDialog = null;// 进度条
    /**
     * Page for the pull callbacks. Refresh sets it to 1, load-more increments it, and it is rolled
     * back when a load-more request fails.
     */
    int page = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orderlist_layout);

        // The launching Intent chooses the starting tab. Any value other than "0" opens the
        // finished tab.
        type = getIntent().getStringExtra("type");
        back = (LinearLayout) findViewById(R.id.back);
        weiwancheng = (TextView) findViewById(R.id.weiwancheng);
        yiwancheng = (TextView) findViewById(R.id.yiwancheng);
        list = (RecyclerView) findViewById(R.id.wancheng_list);
        refreshView = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        no_data = (TextView) findViewById(R.id.no_data);

        client = new AsyncHttpClient();
        adapter = new ListAdapter();
        datalist = new ArrayList<>();
        manager = new LinearLayoutManager(this);
        params = new RequestParams();
        // The loader is fetched before init. This works because ImageLoader.getInstance returns
        // the same singleton that init then configures.
        loader = ImageLoader.getInstance();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // The stored "user_id" preference is sent as the token, with an empty string if it is
        // absent.
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id",""));
        params.put("page", "1");
        params.put("size", Const.SC_SIZE);
        Log.d("token", SharedPrefrenceUtil.getString(this, "user_id",""));
        // Highlights the selected tab by giving it the bottom-border drawable and the darker text,
        // and styles the other tab white with light text. It then loads that tab's first page
        // behind the progress dialog.
        if(type.equals("0")){
            //未完成订单
            weiwancheng.setBackgroundResource(R.drawable.textview_bottom_border);
            yiwancheng.setBackgroundColor(Color.parseColor("#ffffff"));
            weiwancheng.setTextColor(Color.parseColor("#3D3D3D"));
            yiwancheng.setTextColor(Color.parseColor("#BFBFBF"));
            params.put("type", type);
            showProgressDialog();
            getUnfinishData(params);
        } else {
            //已完成订单
            weiwancheng.setBackgroundColor(Color.parseColor("#ffffff"));
            yiwancheng.setBackgroundResource(R.drawable.textview_bottom_border);
            weiwancheng.setTextColor(Color.parseColor("#BFBFBF"));
            yiwancheng.setTextColor(Color.parseColor("#3D3D3D"));
            // Normalises any non-"0" extra to "1", so later type.equals("1") checks in the adapter
            // hold.
            type = "1";
            params.put("type", type);
            showProgressDialog();
            getFinishData(params);
        }
        // Vertical linear layout, so orders are stacked one per row.
        manager.setOrientation(LinearLayoutManager.VERTICAL);//线性
        list.setLayoutManager(manager);
        list.setAdapter(adapter);

        // Pull gestures bypass getUnfinishData and getFinishData. They build fresh params with the
        // current page and report back to refreshView through refreshFinish or loadmoreFinish,
        // using 0 for success and 1 for error.
        refreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A refresh always restarts from the first page, so a later load-more asks for
                // page 2.
                page = 1;
                RequestParams params = new RequestParams();
                params.add("token", SharedPrefrenceUtil.getString(OrderListActivity.this, "user_id",""));
                params.add("type", type);
                params.add("page", ""+page);
                params.add("size", String.valueOf(Const.SC_SIZE));
                client.post(OrderListActivity.this, Const.SC_HOST + Const.SC_USERACTIVE_ROAD, params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // The server's "code" field is compared as a string. Any other value
                            // shows the server "msg" as a toast.
                            if (response.getString("code").equals("200")) {
                                // For type "0", "data" is one object. It is kept only when its
                                // status_name is "no_settlement", so a refresh can leave the list
                                // empty.
                                if(type.equals("0")) {
                                    if(page==1) {
                                        datalist.clear();
                                    }
                                    JSONObject jo = response.getJSONObject("data");
                                    if(jo.getString("status_name").equals("no_settlement"))
                                        datalist.add(jo);
                                    adapter.notifyDataSetChanged();
                                    if (page == 1) {
                                        refreshView.refreshFinish(0);
                                    } else {
                                        refreshView.loadmoreFinish(0);
                                    }
                                } else {
                                    // For type "1", the first page replaces the list and later
                                    // pages are appended in server order.
                                    if(page==1)
                                        datalist.clear();
                                    JSONArray array= response.getJSONArray("data");
                                    for(int i=0; i<array.length(); i++){
                                        datalist.add(array.getJSONObject(i));
                                    }
                                    adapter.notifyDataSetChanged();
                                    if (page == 1) {
                                        refreshView.refreshFinish(0);
                                    } else {
                                        refreshView.loadmoreFinish(0);
                                    }
                                }
                            }
                            else{
                                // A non-200 code ends the refresh with status 1, whatever the page
                                // number.
                                Toast.makeText(OrderListActivity.this, response.getString("msg"),Toast.LENGTH_SHORT).show();
                                refreshView.refreshFinish(1);
                            }
                        } catch (JSONException e) {
                            // A malformed body ends whichever gesture is active: a refresh when
                            // page is 1, otherwise a load-more.
                            if (page == 1) {
                                refreshView.refreshFinish(1);
                            } else {
                                refreshView.loadmoreFinish(1);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Network or HTTP failure shows a connection-error toast and ends the
                        // refresh with status 1.
                        Toast.makeText(OrderListActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        super.onFailure(statusCode, headers, responseString, throwable);
                        refreshView.refreshFinish(1);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The JSON-error overload forwards to the string overload, so both failure
                        // paths share one toast and one refreshFinish call.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Advances before the request, so from page 1 this asks for page 2. The failure
                // and non-200 paths decrement it back.
                page++;
                RequestParams params = new RequestParams();
                params.add("token", SharedPrefrenceUtil.getString(OrderListActivity.this, "user_id",""));
                params.add("type", type);
                params.add("page", ""+page);
                params.add("size", String.valueOf(Const.SC_SIZE));
                client.post(OrderListActivity.this, Const.SC_HOST + Const.SC_USERACTIVE_ROAD, params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("200")) {
                                Log.d("res==", response.toString());
                                Log.d("page===", ""+page);
                                if(type.equals("0")) {
                                    // Type "0" has no further pages. Load-more ends at once with
                                    // status 2 and leaves datalist unchanged.
                                    refreshView.loadmoreFinish(2);
                                } else {
                                    if(page==1)
                                        datalist.clear();
                                    JSONArray array= response.getJSONArray("data");
                                    for(int i=0; i<array.length(); i++){
                                        datalist.add(array.getJSONObject(i));
                                    }
                                    adapter.notifyDataSetChanged();
                                    // An empty page ends with status 2, so the layout can tell the
                                    // user there is nothing more. For example, page 3 returning []
                                    // reports 2, while a page with rows reports 0.
                                    if (array!=null&&array.length()>0) {
                                        refreshView.loadmoreFinish(0);
                                    } else {
                                        refreshView.loadmoreFinish(2);
                                    }
                                }
                            }
                            else{
                                Toast.makeText(OrderListActivity.this, response.getString("msg"),Toast.LENGTH_SHORT).show();
                                // Undoes the increment, so the next pull retries the same page
                                // number.
                                page--;
                                refreshView.loadmoreFinish(1);
                            }
                        } catch (JSONException e) {
                            refreshView.loadmoreFinish(1);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(OrderListActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // Rolls back the page on network failure before ending load-more with
                        // status 1.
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
        // Switches to the unfinished tab. It updates the shared params' type and reloads the first
        // page behind the progress dialog.
        weiwancheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weiwancheng.setBackgroundResource(R.drawable.textview_bottom_border);
                yiwancheng.setBackgroundColor(Color.parseColor("#ffffff"));
                weiwancheng.setTextColor(Color.parseColor("#3D3D3D"));
                yiwancheng.setTextColor(Color.parseColor("#BFBFBF"));
                page = 1;
                type = "0";
                // Mutates the field-level params, so the no_data retry later re-sends this tab's
                // type.
                params.put("type", type);
                showProgressDialog();
                getUnfinishData(params);
            }
        });
        // Mirror of the other tab for type "1". Its styling matches the else branch in onCreate.
        yiwancheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weiwancheng.setBackgroundColor(Color.parseColor("#ffffff"));
                yiwancheng.setBackgroundResource(R.drawable.textview_bottom_border);
                weiwancheng.setTextColor(Color.parseColor("#BFBFBF"));
                yiwancheng.setTextColor(Color.parseColor("#3D3D3D"));
                page = 1;
                type = "1";
                params.put("type", type);
                showProgressDialog();
                getFinishData(params);
            }
        });
        // The header back button goes through onBackPressed, so both routes open the same screen.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The empty-state view also acts as a retry button. It reloads the current tab with the
        // shared params, which means page 1.
        no_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(type.equals("0")) {
                    showProgressDialog();
                    getUnfinishData(params);
                } else {
                    showProgressDialog();
                    getFinishData(params);
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back always starts GerenActivity and then finishes this screen, rather than popping the
        // back stack.
        Intent i = new Intent(OrderListActivity.this, GerenActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Loads the unfinished tab. The "data" object becomes the only row if its status_name is
     * "no_settlement". When the list ends up empty, refreshView is hidden and no_data is shown.
     * The dialog is dismissed on success, on server error and on parse error.
     */
    void getUnfinishData(RequestParams params){
        client.post(OrderListActivity.this, Const.SC_HOST + Const.SC_USERACTIVE_ROAD, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        // Clears before parsing, so even when the status check rejects the object,
                        // the previous tab's rows disappear.
                        datalist.clear();
                        JSONObject jo = response.getJSONObject("data");
                        if(jo.getString("status_name").equals("no_settlement"))
                            datalist.add(jo);
                        adapter.notifyDataSetChanged();
                        // Toggles between the list and the no_data view based on the final row
                        // count.
                        if(datalist.size()>0){
                            refreshView.setVisibility(View.VISIBLE);
                            no_data.setVisibility(View.GONE);
                        }
                        else{
                            refreshView.setVisibility(View.GONE);
                            no_data.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        Toast.makeText(OrderListActivity.this, response.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                    dissmissProgressDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            // Both failure overloads end here: dismiss the dialog, then show the connection toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dissmissProgressDialog();
                Toast.makeText(OrderListActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The string-body failure is routed to the JSON overload, so its dialog dismissal
                // and toast run once.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
    /**
     * Loads the finished tab. Every element of the "data" array becomes a row, replacing the old
     * rows. The visibility toggle and dialog handling are the same as in getUnfinishData.
     */
    void getFinishData(RequestParams params){
        client.post(OrderListActivity.this, Const.SC_HOST + Const.SC_USERACTIVE_ROAD, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        datalist.clear();
                        JSONArray array= response.getJSONArray("data");
                        for(int i=0; i<array.length(); i++){
                            datalist.add(array.getJSONObject(i));
                        }
                        adapter.notifyDataSetChanged();
                        if(datalist.size()>0){
                            refreshView.setVisibility(View.VISIBLE);
                            no_data.setVisibility(View.GONE);
                        }
                        else{
                            refreshView.setVisibility(View.GONE);
                            no_data.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        Toast.makeText(OrderListActivity.this, response.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
                    dissmissProgressDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dissmissProgressDialog();
                Toast.makeText(OrderListActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
    /**
     * Hides the dialog only if one was ever created. The instance is kept for reuse.
     */
    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * Reuses the existing dialog when there is one. It is non-cancelable, so it stays up until a
     * response handler dismisses it.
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

    /**
     * Renders datalist rows. Field names differ by tab: unfinished rows use "id" and status_name,
     * while finished rows use "order_id" and status_code.
     */
    class ListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(OrderListActivity.this).inflate(R.layout.orderlist_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            // Captured as final so the click listener opens the order that was bound here, even if
            // the holder is later recycled.
            final JSONObject jo = datalist.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OrderListActivity.this, OrderDetailActivity.class);
                    // Reads the current type at click time, not bind time, to choose which keys
                    // identify the order.
                    if(type.equals("0")){//列表点击的未完成订单
                        try {
                            intent.putExtra("order_id", jo.getString("id"));
                            // Maps status_name to a detail mode. "no_settlement" sends "4", and
                            // any other value sends "5".
                            intent.putExtra("order_type", jo.getString("status_name").equals("no_settlement")?"4":"5");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //列表点击的已完成订单
                        try {
                            intent.putExtra("order_id", jo.getString("order_id"));
                            // Finished rows pass their status_code through unchanged as the order
                            // type.
                            intent.putExtra("order_type", jo.getString("status_code"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    intent.putExtra("type", type);
                    startActivity(intent);
                    // This screen finishes after opening the detail, so returning from the detail
                    // does not land back on this list.
                    finish();
                }
            });
            try {
                itemHolder.order_num.setText(jo.getString("order_sn"));
                // Finished rows show 已取消 for status_code "2" and 已支付 for any other code.
                // Unfinished rows show 未付款 for "no_settlement" and 用车中 otherwise, in red.
                if(type.equals("1")) {
                    if(jo.getString("status_code").equals("2")){
                        itemHolder.order_state.setText("已取消");
                        itemHolder.order_state.setTextColor(Color.parseColor("#000000"));
                    } else {
                        itemHolder.order_state.setText("已支付");
                        itemHolder.order_state.setTextColor(Color.parseColor("#000000"));
                    }
                } else {
                    if(jo.getString("status_name").equals("no_settlement")){
                        itemHolder.order_state.setText("未付款");
                        itemHolder.order_state.setTextColor(Color.parseColor("#ff0000"));
                    } else {
                        itemHolder.order_state.setText("用车中");
                        itemHolder.order_state.setTextColor(Color.parseColor("#ff0000"));
                    }
                }
                // created_time is in seconds and is scaled to milliseconds for Date. For example,
                // 90 becomes 90000 ms. It is formatted in the device's default time zone.
                long createTime = jo.getLong("created_time");
                Date date = new Date(createTime * 1000);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String dateStr = sdf.format(date);
                itemHolder.car_gettime.setText(dateStr);

                JSONObject car = jo.getJSONObject("car");
                // Builds "type transmission (seats座)", where model "0" means 自动档 and anything else
                // 手动档. For example, type "A", model "0", site "5" gives "A 自动档 (5座)".
                itemHolder.car_type.setText(car.getString("type")+" "+(car.getString("model").equals("0")?"自动档":"手动档")+" (" + car.getString("site") + "座)");
                itemHolder.car_num.setText(car.getString("brand_num"));
                loader.displayImage("http://" + car.getString("image"), itemHolder.car_img);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Row count tracks datalist directly, so each list change must be followed by
            // notifyDataSetChanged.
            return datalist.size();
        }

        /**
         * Caches the row's child views once per inflated row, so binding does not repeat
         * findViewById lookups.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            View v;
            TextView order_num, order_state, car_num, car_type, car_gettime;
            ImageView car_img;

            public ItemHolder(View itemView) {
                super(itemView);
                v = itemView;
                order_num = (TextView) v.findViewById(R.id.order_num);
                order_state = (TextView) v.findViewById(R.id.order_state);
                car_num = (TextView) v.findViewById(R.id.orderlist_item_carnum);
                car_type = (TextView) v.findViewById(R.id.orderlist_item_type);
                car_gettime = (TextView) v.findViewById(R.id.orderlist_item_gettime);
                car_img = (ImageView) v.findViewById(R.id.orderlisr_item_img);
            }
        }
    }
}
