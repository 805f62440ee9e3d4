/*
 * Lists the user's messages in a RecyclerView inside a pull-to-refresh layout, fetched page by
 * page from the message endpoint. Three request paths fill the shared datalist. getData, run on
 * start and on tapping the empty-state text, replaces the list with the current page. onRefresh
 * resets page to 1 and replaces the list, and onLoadMore increments page and appends. Each path
 * posts the stored token, the page number and Const.SC_SIZE, and the refresh and load-more paths
 * also record totalPage from the response total. The adapter reads datalist directly, so each path
 * calls notifyDataSetChanged after changing it; tapping a row opens the message detail and
 * finishes this screen.
 */
package com.dorsator.sharingcar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.refreshlib.view.PullToRefreshLayout;
import com.dorsator.refreshlib.view.PullableListView;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class XiaoxiActivity extends Activity {
    LinearLayout back;
    LinearLayoutManager manager;
    TextView no_data;
    PullableListView listView;
    RecyclerView xiaoxi_list;
    PullToRefreshLayout refreshView;

    /**
     * The adapter's only data source; every loader clears it or appends to it before notifying the
     * adapter.
     */
    ListAdapter adapter;
    List<JSONObject> datalist;

    AsyncHttpClient client;
    private ProgressDialog progDialog = null;/*进度框*/
    /**
     * Page number sent with every request, starting at 1. Load-more moves it forward and steps it
     * back when a load fails.
     */
    int page = 1;
    /**
     * Page count, 0 until a refresh or load-more response reports total; getData does not update
     * it.
     */
    int totalPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xiaoxilist_layout);
        back = (LinearLayout) findViewById(R.id.back);
        xiaoxi_list = (RecyclerView) findViewById(R.id.xiaoxilist);
        refreshView = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        no_data = (TextView) findViewById(R.id.no_data);

        datalist = new ArrayList<>();
        adapter = new ListAdapter();
        manager = new LinearLayoutManager(this);
        client = new AsyncHttpClient();
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        xiaoxi_list.setLayoutManager(manager);
        xiaoxi_list.setAdapter(adapter);
        // The first load asks for page 1, since page starts there.
        showProgressDialog();
        getData();
        refreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Reset before the params are built, so the request asks for the first page.
                page = 1;
                RequestParams params = new RequestParams();
                params.add("token", SharedPrefrenceUtil.getString(XiaoxiActivity.this, "user_id", ""));
                params.add("page", page + "");
                params.add("size", String.valueOf(Const.SC_SIZE));
                client.post(XiaoxiActivity.this, Const.SC_HOST + Const.SC_USER_MSG, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("200")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                int total = jsonObject.getInt("total");
                                // Pages are counted in tens: a total of 23 gives 23 / 10f = 2.3,
                                // rounded up to 3.
                                totalPage = (int) Math.ceil(total / 10f);
                                // page was just set to 1, so the list is replaced rather than
                                // appended to.
                                if (page == 1) {
                                    datalist.clear();
                                }
                                JSONArray jsonArray = jsonObject.getJSONArray("list");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    datalist.add(jo);
                                }
                                adapter.notifyDataSetChanged();
                                // This handler passes 0 to refreshFinish after a successful load,
                                // and 1 on a server error code or a JSON error.
                                if (page == 1) {
                                    refreshView.refreshFinish(0);
                                } else if (page <= totalPage) {
                                    refreshView.loadmoreFinish(0);
                                }
                            } else {
                                Toast.makeText(XiaoxiActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                refreshView.refreshFinish(1);
                            }
                        } catch (JSONException e) {
                            if (page == 1) {
                                refreshView.refreshFinish(1);
                            } else if (page <= totalPage) {
                                refreshView.loadmoreFinish(1);
                            }
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(XiaoxiActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        refreshView.refreshFinish(1);
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Routes JSON-body failures into the plain-text failure handler, so both
                        // kinds show the toast and finish the refresh with 1.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Advanced before the request so the next page is asked for; the failure paths
                // below step it back.
                page++;
                RequestParams params = new RequestParams();
                params.add("token", SharedPrefrenceUtil.getString(XiaoxiActivity.this, "user_id", ""));
                params.add("page", page + "");
                params.add("size", String.valueOf(Const.SC_SIZE));
                client.post(XiaoxiActivity.this, Const.SC_HOST + Const.SC_USER_MSG, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("200")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                // Total is read as a double here, so total / 10 is floating
                                // division with the same result as the refresh path: 23 still
                                // gives 3.
                                double total = jsonObject.getDouble("total");
                                totalPage = (int) Math.ceil(total / 10);
                                if (page == 1) {
                                    datalist.clear();
                                }
                                JSONArray jsonArray = jsonObject.getJSONArray("list");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    datalist.add(jo);
                                }
                                adapter.notifyDataSetChanged();
                                // While page is within totalPage, the load finishes with 0. Past
                                // the end, page is pinned to totalPage + 1 and 2 is passed.
                                // Example: with totalPage 3, a pull at page 4 keeps page at 4, so
                                // the next pull asks for page 5 and is pinned back to 4.
                                if (page <= totalPage) {
                                    refreshView.loadmoreFinish(0);
                                } else {
                                    page = totalPage + 1;
                                    refreshView.loadmoreFinish(2);
                                }
                            } else {
                                Toast.makeText(XiaoxiActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                // Undoes the increment so a retry asks for the same page.
                                page--;
                                refreshView.loadmoreFinish(1);
                            }
                        } catch (JSONException e) {
                            // The load is finished here only while page is in range, and page is
                            // not stepped back on a JSON error.
                            if (page <= totalPage) {
                                refreshView.loadmoreFinish(1);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(XiaoxiActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        // The same rollback as for a server error, so the failed page is requested
                        // again next time.
                        page--;
                        refreshView.loadmoreFinish(1);
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XiaoxiActivity.this.onBackPressed();
            }
        });
        no_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                getData();
            }
        });
    }

    /**
     * Back always goes to GerenActivity and finishes this screen, rather than returning to
     * whatever started it.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(XiaoxiActivity.this, GerenActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Loads the page currently held in page, clears datalist, fills it from the response list,
     * then shows either the list or the no_data view depending on whether any item arrived. It
     * does not read total.
     */
    private void getData() {
        RequestParams params = new RequestParams();
        params.add("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        params.add("page", page + "");
        params.add("size", String.valueOf(Const.SC_SIZE));
        client.post(this, Const.SC_HOST + Const.SC_USER_MSG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Dismissed as soon as any parsed response arrives, before the code is checked, so
                // the spinner also goes away on JSON errors.
                dissmissProgressDialog();
                try {
                    if (response.getString("code").equals("200")) {
                        datalist.clear();
                        JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            datalist.add(jo);
                        }
                        adapter.notifyDataSetChanged();
                        // An empty list hides the refresh layout and shows no_data, whose click
                        // handler retries this load.
                        if (datalist.size() > 0) {
                            refreshView.setVisibility(View.VISIBLE);
                            no_data.setVisibility(View.GONE);
                        } else {
                            refreshView.setVisibility(View.GONE);
                            no_data.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(XiaoxiActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    dissmissProgressDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dissmissProgressDialog();
                Toast.makeText(XiaoxiActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // JSON-body failures reuse the plain-text handler, so both dismiss the spinner and
                // show the toast.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * Reuses one dialog across loads; the no_data retry calls this again on the same instance.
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
     * Binds each JSONObject in datalist to a row by adapter position, so datalist order is display
     * order.
     */
    class ListAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(XiaoxiActivity.this).inflate(R.layout.xiaoxilist_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ItemHolder itemHolder = (ItemHolder) holder;
            final JSONObject jo = datalist.get(position);
            try {
                // Maps type "0", "1" and "2" to the system, order and administrator message
                // titles. Any other type leaves the title as the inflated or recycled row had it.
                switch (jo.getString("type")) {
                    case "0":
                        itemHolder.xiaoxi_title.setText("系统消息");
                        break;
                    case "1":
                        itemHolder.xiaoxi_title.setText("订单消息");
                        break;
                    case "2":
                        itemHolder.xiaoxi_title.setText("管理员消息");
                        break;
                }
                itemHolder.xiaoxi_time.setText(jo.getString("created_time2"));
                itemHolder.xiaoxi_content.setText(jo.getString("content"));
                // State "0" shows the xiaoxi_new marker and any other state hides it, which also
                // resets recycled rows.
                if(jo.getString("state").equals("0")){
                    itemHolder.xiaoxi_new.setVisibility(View.VISIBLE);
                }else{
                    itemHolder.xiaoxi_new.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A missing field in the try above stops binding at that field, but the click listener
            // is still set.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(XiaoxiActivity.this, XiaoxiDetailActivity.class);
                    try {
                        // Passes the message id as "nId"; if id is missing, the detail screen is
                        // started without it.
                        i.putExtra("nId", jo.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(i);
                    // Finishing means that opening the list again creates it afresh and reloads
                    // from page 1.
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }

        /**
         * Caches the four row TextViews found once at inflation, so binding skips repeated
         * findViewById calls.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            TextView xiaoxi_title;
            TextView xiaoxi_time;
            TextView xiaoxi_content;
            TextView xiaoxi_new;

            public ItemHolder(View itemView) {
                super(itemView);
                xiaoxi_title = (TextView) itemView.findViewById(R.id.xiaoxi_title);
                xiaoxi_time = (TextView) itemView.findViewById(R.id.xiaoxi_time);
                xiaoxi_content = (TextView) itemView.findViewById(R.id.xiaoxi_content);
                xiaoxi_new = (TextView) itemView.findViewById(R.id.xiaoxi_new);
            }
        }
    }
}
