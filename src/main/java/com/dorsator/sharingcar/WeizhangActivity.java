/*
 * Shows a paged list of JSON records, fetched by POST from Const.SC_HOST + Const.SC_BRULES_LIST
 * and filtered by a "type" of "0" or "1" that two tab views switch between. One shared
 * RequestParams, together with the page, totalPage and datalist fields, is read and changed by the
 * first load, the tab clicks, pull-to-refresh, load-more and the adapter. Each response's
 * "data.list" array is copied into datalist, and the RecyclerView adapter binds its entries.
 * Tapping a row opens WeizhangDetailActivity with the row's id and the current type, then finishes
 * this screen; back opens GerenActivity.
 */
package com.dorsator.sharingcar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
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

public class WeizhangActivity extends Activity{
    LinearLayout back;
    TextView weiwancheng,yiwancheng;
    RecyclerView weizhang_list;
    LinearLayoutManager manager;
    ListAdapter adapter;
    AsyncHttpClient client;
    RequestParams params;
    TextView no_data;
    /**
     * Backing list for ListAdapter. It is cleared on a full load or a page-1 refresh and appended
     * to on load-more, and the adapter reads it by position.
     */
    List<JSONObject> datalist;
    PullToRefreshLayout refreshView;
	/**
	 * Current filter, "0" or "1". It is sent as the "type" request parameter and passed on to the
	 * detail screen.
	 */
	String type = "";
	private ProgressDialog progDialog = null;
    /**
     * Page most recently requested. Load-more raises it before sending and lowers it again when
     * the request fails, so the next pull asks for the same page.
     */
    int page = 1;
    /**
     * Page count from the last refresh or load-more response; loadList leaves it unchanged, so it
     * stays 0 until one of those succeeds.
     */
    int totalPage = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weizhanglist_layout);
		// The launching intent supplies the starting tab. Any value other than "0" takes the else
		// branch and requests type "1".
		type = this.getIntent().getStringExtra("type");
        back = (LinearLayout) findViewById(R.id.back);
        yiwancheng = (TextView) findViewById(R.id.weizhang_yiwancheng);
        weiwancheng = (TextView) findViewById(R.id.weizhang_weiwancheng);
        weizhang_list = (RecyclerView) findViewById(R.id.weizhang_list);
        refreshView = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        no_data = (TextView) findViewById(R.id.no_data);
        datalist = new ArrayList<>();
        manager = new LinearLayoutManager(this);
        client = new AsyncHttpClient();
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        weizhang_list.setLayoutManager(manager);
        adapter = new ListAdapter();
        weizhang_list.setAdapter(adapter);
        // This single params object is reused by every request. Later code only overwrites "page"
        // and "type", so the token and size set here are carried along each time.
        params = new RequestParams();
        // The token comes from the stored "user_id" preference and falls back to an empty string
        // when none is stored.
        params.put("token",SharedPrefrenceUtil.getString(this,"user_id",""));
        params.put("page","1");
        params.put("size", Const.SC_SIZE);
		// Highlights the matching tab, greys the other, and starts the first load with the
		// blocking progress dialog.
		if(type.equals("0")){
			weiwancheng.setBackgroundResource(R.drawable.textview_bottom_border);
			yiwancheng.setBackgroundColor(Color.parseColor("#ffffff"));
			weiwancheng.setTextColor(Color.parseColor("#3D3D3D"));
			yiwancheng.setTextColor(Color.parseColor("#BFBFBF"));
			params.put("type","0");
			showProgressDialog();
			loadList(params);
		}else{
			weiwancheng.setBackgroundColor(Color.parseColor("#ffffff"));
			yiwancheng.setBackgroundResource(R.drawable.textview_bottom_border);
			weiwancheng.setTextColor(Color.parseColor("#BFBFBF"));
			yiwancheng.setTextColor(Color.parseColor("#3D3D3D"));
			params.put("type","1");
			showProgressDialog();
			loadList(params);
		}

        weiwancheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weiwancheng.setBackgroundResource(R.drawable.textview_bottom_border);
                yiwancheng.setBackgroundColor(Color.parseColor("#ffffff"));
                weiwancheng.setTextColor(Color.parseColor("#3D3D3D"));
                yiwancheng.setTextColor(Color.parseColor("#BFBFBF"));
                // Switching tabs resets paging, so the next load-more asks for page 2 of the new
                // type.
                page = 1;
                type = "0";
                params.put("page",page);
                params.put("type",type);
                showProgressDialog();
                loadList(params);
            }
        });
        yiwancheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                weiwancheng.setBackgroundColor(Color.parseColor("#ffffff"));
                yiwancheng.setBackgroundResource(R.drawable.textview_bottom_border);
                weiwancheng.setTextColor(Color.parseColor("#BFBFBF"));
                yiwancheng.setTextColor(Color.parseColor("#3D3D3D"));
                page = 1;
                type = "1";
                params.put("page",page);
                params.put("type",type);
                showProgressDialog();
                loadList(params);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Refresh and load-more post to the same endpoint without the progress dialog. Each
        // reports its outcome to the layout with refreshFinish or loadmoreFinish: 0 on success, 1
        // on error, and 2 when load-more has passed the last page.
        refreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // A pull from the top always restarts at page 1, and the type already in params is
                // kept.
                page = 1;
                params.put("page",page);
                client.post(WeizhangActivity.this, Const.SC_HOST + Const.SC_BRULES_LIST ,params,new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("200")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                int total = jsonObject.getInt("total");
                                // Uses floating division so a partial page rounds up; for example,
                                // total 23 gives 23 / 10.0 = 2.3, and ceil makes totalPage 3.
                                totalPage = (int) Math.ceil(total / 10.0);
                                if (page == 1) {
                                    datalist.clear();
                                }
                                JSONArray jsonArray = jsonObject.getJSONArray("list");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    datalist.add(jo);
                                }
                                adapter.notifyDataSetChanged();
                                // An empty result hides the refresh layout and shows no_data,
                                // whose click handler reloads the list.
                                if (datalist.size() > 0) {
                                    no_data.setVisibility(View.GONE);
                                    refreshView.setVisibility(View.VISIBLE);
                                }else{
                                    no_data.setVisibility(View.VISIBLE);
                                    refreshView.setVisibility(View.GONE);
                                }
                                // Here page is 1 because onRefresh just set it, so the refresh
                                // branch is the one taken.
                                if (page == 1)
                                    refreshView.refreshFinish(0);
                                else if (page <= totalPage)
                                    refreshView.loadmoreFinish(0);
                            } else {
                                Toast.makeText(WeizhangActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                // A non-200 code still ends the refresh animation, marked as
                                // failed.
                                refreshView.refreshFinish(1);
                            }
                        } catch (JSONException e) {
                            if (page == 1)
                                refreshView.refreshFinish(1);
                            else if (page <= totalPage)
                                refreshView.loadmoreFinish(1);
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(WeizhangActivity.this, "当前网络连接异常，请检查网络后重试！",	Toast.LENGTH_SHORT).show();
                        super.onFailure(statusCode, headers, responseString, throwable);
                        refreshView.refreshFinish(1);
                    }

                    // JSON error responses are sent to the String overload, so both failure kinds
                    // show the toast and end the refresh.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Raising page before the request means the handlers below see the page just
                // requested.
                page++;
                params.put("page",page);
                client.post(WeizhangActivity.this, Const.SC_HOST + Const.SC_BRULES_LIST ,params,new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("200")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                double total = jsonObject.getDouble("total");
                                // total is read as a double, so this division is floating too and
                                // rounds up the same way (23 → 3).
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
                                // Once the requested page passes totalPage, page is pinned to
                                // totalPage + 1 and the layout is told there is no more data. With
                                // totalPage 3, a request for page 4 sets page back to 4, and every
                                // later pull ends the same way.
                                if (page <= totalPage)
                                    refreshView.loadmoreFinish(0);
                                else {
                                    page = totalPage + 1;
                                    refreshView.loadmoreFinish(2);
                                }
                            } else {
                                Toast.makeText(WeizhangActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                // Undoes the increment so the next load-more asks for the same
                                // page again.
                                page--;
                                refreshView.loadmoreFinish(1);
                            }
                        } catch (JSONException e) {
                            if (page  <= totalPage)
                                refreshView.loadmoreFinish(1);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(WeizhangActivity.this, "当前网络连接异常，请检查网络后重试！",	Toast.LENGTH_SHORT).show();
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // Undoes the increment on network failure so the page is asked for again.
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
        // Tapping the empty-state view reloads with the current params, including the current type
        // and page, and shows the progress dialog.
        no_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
                loadList(params);
            }
        });
    }

    /**
     * Back opens GerenActivity and closes this one, so the user returns to that screen whatever
     * opened this one.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this,GerenActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Replaces datalist entirely with the returned page; it does not add to it and does not update
     * totalPage. Every path ends by dismissing the progress dialog that the callers show before
     * calling this method.
     */
    void loadList(RequestParams params){
        client.post(this, Const.SC_HOST + Const.SC_BRULES_LIST ,params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try{
                    if(response.getString("code").equals("200")){
                        // Cleared only after a 200 code, so a failed reload leaves the rows
                        // already shown in place.
                        datalist.clear();
                        JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject jo = jsonArray.getJSONObject(i);
                            datalist.add(jo);
                        }
                        adapter.notifyDataSetChanged();
                        if(datalist.size()>0){
                            no_data.setVisibility(View.GONE);
                            refreshView.setVisibility(View.VISIBLE);
                        }else{
                            no_data.setVisibility(View.VISIBLE);
                            refreshView.setVisibility(View.GONE);
                        }
                    }else{
                        Toast.makeText(WeizhangActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                    }
					// Reached after either a 200 or an error code; the catch block dismisses the
					// dialog for malformed JSON.
					dissmissProgressDialog();
                }catch (JSONException e){
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            // Both failure overloads end here: the String overload passes a null JSON body, so the
            // dialog is dismissed and the toast shown once for either failure kind.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dissmissProgressDialog();
                Toast.makeText(WeizhangActivity.this,"当前网络连接异常，请检查网络后重试！",
						Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

	/**
	 * 关闭进度框
	 */
	private void dissmissProgressDialog() {
		// The dialog is created lazily by showProgressDialog, so it may not exist yet.
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}

	/**
	 * 显示Dialog
	 */
	private void showProgressDialog() {
		// One dialog instance is created on first use and reused after that, so
		// dissmissProgressDialog always acts on the same dialog that was shown.
		if (progDialog == null) {
			progDialog = new ProgressDialog(this);
		}
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		// The user cannot cancel it, so it stays up until a loadList callback dismisses it.
		progDialog.setCancelable(false);
		progDialog.setMessage("正在加载");
		progDialog.show();
	}
    /**
     * Binds datalist entries to rows inflated from weizhanglist_item. The activity's datalist is
     * read directly, so notifyDataSetChanged must follow every change to it, as the load handlers
     * do.
     */
    class ListAdapter extends RecyclerView.Adapter{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(WeizhangActivity.this).inflate(R.layout.weizhanglist_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The captured position is used when the row is tapped, to look up that row's "id" in
            // datalist.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(WeizhangActivity.this,WeizhangDetailActivity.class);
                    try {
                        // If the entry has no "id", the exception is printed and the detail screen
                        // still starts, without that extra.
                        i.putExtra("weizhangId",datalist.get(position).getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    i.putExtra("type", type);
                    startActivity(i);
					// This screen finishes on opening the detail screen, and the detail screen
					// receives type, so the current tab can be restored if it reopens this screen.
					finish();
                }
            });
            ItemHolder itemHolder = (ItemHolder) holder;
            JSONObject jo = datalist.get(position);
            try {
                itemHolder.weizhang_time.setText(jo.getString("real_time"));
                itemHolder.weizhang_num.setText(jo.getString("brand_num"));
                itemHolder.weizhang_didian.setText(jo.getString("area"));
                itemHolder.weizhang_data.setText(jo.getString("behavior"));
                itemHolder.weizhang_koufen.setText(jo.getString("deduct"));
                // Status "0" gets the first label and any other value gets the second. The colour
                // test below checks for "1" instead, so only "1" is drawn dark grey and every
                // other value, "0" included, is red.
                itemHolder.weizhang_state.setText(jo.getString("status").equals("0") ? "未处理" : "已处理");
                if(jo.getString("status").equals("1")){
                    itemHolder.weizhang_state.setTextColor(Color.parseColor("#3D3D3D"));
                }else{
                    itemHolder.weizhang_state.setTextColor(Color.parseColor("#ff0000"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }

        /**
         * Caches the six TextViews of one row, found once when the holder is built, so binding
         * does not search the view tree each time.
         */
        class ItemHolder extends RecyclerView.ViewHolder{
            TextView weizhang_time,weizhang_state,weizhang_num,weizhang_didian,weizhang_data,weizhang_koufen;
            public ItemHolder(View itemView) {
                super(itemView);
                weizhang_time = (TextView) itemView.findViewById(R.id.weizhang_time);
                weizhang_state = (TextView) itemView.findViewById(R.id.weizhang_state);
                weizhang_num = (TextView) itemView.findViewById(R.id.weizhang_num);
                weizhang_didian = (TextView) itemView.findViewById(R.id.weizhang_dizhi);
                weizhang_data = (TextView) itemView.findViewById(R.id.weizhang_data);
                weizhang_koufen = (TextView) itemView.findViewById(R.id.weizhang_koufen);
            }
        }
    }
}
