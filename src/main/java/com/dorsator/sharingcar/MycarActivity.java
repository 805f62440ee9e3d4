/*
 * Shows the signed-in user's cars as a scrolling list loaded page by page from the server, with
 * pull-to-refresh, load-more, and an empty-state view that retries. onCreate wires the views,
 * issues the first request through initCarList behind a blocking progress dialog, and installs the
 * listeners. The refresh and load-more handlers post the same list request and share the datalist,
 * page and totalPage fields with the adapter. Each request path replaces or appends JSONObject
 * rows in datalist and then calls notifyDataSetChanged, and ListAdapter reads those rows directly
 * by position. Back, the total-detail row and each car row start another activity and finish this
 * one.
 */
package com.dorsator.sharingcar;

import android.app.ProgressDialog;
import android.content.Intent;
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

import com.dorsator.refreshlib.view.PullToRefreshLayout;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class MycarActivity extends AppCompatActivity {

    RecyclerView mycarList;
    LinearLayout back;
    RelativeLayout site_localtion,total_detail;
    LinearLayoutManager manager;
    ListAdapter  adapter;
    /**
     * Rows as received from the server, one JSONObject per car; every write to it in this class is
     * followed by notifyDataSetChanged so the adapter's positions stay in step.
     */
    List<JSONObject> datalist;
    AsyncHttpClient client;
    ImageLoader loader;
    private ProgressDialog progDialog = null;
    PullToRefreshLayout refreshView;
    /**
     * 1-based index of the last page requested; load-more increments it before posting and
     * decrements it after a bad server code or a network failure, so the next attempt asks for the
     * same page again.
     */
    int page =1;
    /**
     * Starts at 3 and is recomputed from the server's total only in the refresh and load-more
     * handlers; initCarList leaves it unchanged.
     */
    int totalPage =3;
    TextView no_data;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycar_layout);
        mycarList = (RecyclerView)findViewById(R.id.mycar_list);
        back = (LinearLayout)findViewById(R.id.back);
        site_localtion = (RelativeLayout)findViewById(R.id.site_localtion);
        total_detail = (RelativeLayout)findViewById(R.id.total_detail);
        refreshView = (PullToRefreshLayout)findViewById(R.id.refresh_view);
        no_data = (TextView)findViewById(R.id.no_data);

        manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new ListAdapter();
        datalist = new ArrayList<>();
        client = new AsyncHttpClient();
        loader = ImageLoader.getInstance();
        // The loader is initialized here, with a default configuration built from this activity,
        // before any rows exist, because onBindViewHolder calls displayImage on it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(MycarActivity.this));
        mycarList.setLayoutManager(manager);
        mycarList.setAdapter(adapter);
        RequestParams params = new RequestParams();
        // The token parameter is the stored "user_id" preference, or an empty string when nothing
        // has been saved.
        params.put("token", SharedPrefrenceUtil.getString(MycarActivity.this,"user_id",""));
        params.put("page",page);
        params.put("size", Const.SC_SIZE);
        // The dialog is non-cancelable, so it depends on initCarList's callbacks: they dismiss it
        // after success, a bad code, a parse error and a network failure alike.
        showProgressDialog();
        initCarList(params);
        site_localtion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes two fixed points to the map screen, each a JSON string with "points",
                // "points2" and "infotext" keys, as a list under "pointList", together with type
                // "0".
                Intent i = new Intent(MycarActivity.this,AmapActivity.class);
                List<String> jsonObjectList = new ArrayList<>();
                JSONObject jo = new JSONObject();
                JSONObject jo1 = new JSONObject();
                try {
                    jo.put("points","102.700615");
                    jo.put("points2","25.067825");
                    jo.put("infotext","这个站点");
                    jo1.put("points","102.700615");
                    jo1.put("points2","25.167825");
                    jo1.put("infotext","那个站点");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonObjectList.add(jo.toString());
                jsonObjectList.add(jo1.toString());
                // ArrayList implements Serializable, so this cast holds for the list built above.
                i.putExtra("pointList", (Serializable) jsonObjectList);
                i.putExtra("type","0");
                startActivity(i);
            }
        });
        total_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MycarActivity.this,TotaldetailActivity.class);
                startActivity(i);
                finish();
            }
        });

        refreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout)
            {
                // Refresh always restarts at page 1, so the page == 1 branches below are the ones
                // taken: the list is cleared before the new rows are added, and the refresh
                // indicator rather than the load-more one is closed.
                page = 1;
                RequestParams params = new RequestParams();
                params.add("token", SharedPrefrenceUtil.getString(MycarActivity.this, "user_id", ""));
                params.add("page", page + "");
                params.add("size", String.valueOf(Const.SC_SIZE));
                client.post(MycarActivity.this, Const.SC_HOST + Const.SC_MYCAR_LIST, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("200")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                int total = jsonObject.getInt("total");
                                // The page count assumes 10 rows per page: a total of 23 gives
                                // ceil(2.3) = 3 pages, and a total of 0 gives 0.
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
                                if (page == 1) {
                                    // In these handlers 0 is passed after a successful response
                                    // and 1 after a bad code, parse error or network failure.
                                    refreshView.refreshFinish(0);
                                } else if (page <= totalPage) {
                                    refreshView.loadmoreFinish(0);
                                }
                            } else {
                                Toast.makeText(MycarActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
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
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(MycarActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        refreshView.refreshFinish(1);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A plain-text failure is routed to the JSON overload, so both failure
                        // kinds show the same toast and close the refresh indicator with 1.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout)
            {
                // Incremented before the request so that the post asks for the next page.
                page++;
                RequestParams params = new RequestParams();
                params.add("token", SharedPrefrenceUtil.getString(MycarActivity.this,"user_id",""));
                params.add("page", page+"");
                params.add("size", String.valueOf(Const.SC_SIZE));
                client.post(MycarActivity.this, Const.SC_HOST + Const.SC_MYCAR_LIST, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("200")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                double total = jsonObject.getDouble("total");
                                // The total is read as a double, so total/10 is floating division:
                                // a total of 45 gives ceil(4.5) = 5 pages.
                                totalPage =(int)Math.ceil(total/10);
                                if(page == 1)
                                {
                                    datalist.clear();
                                }
                                JSONArray jsonArray =jsonObject.getJSONArray("list");
                                for(int i = 0; i < jsonArray.length(); i++)
                                {
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    datalist.add(jo);
                                }
                                adapter.notifyDataSetChanged();
                                // Rows returned for the page are appended before this check. With
                                // totalPage 3, a request for page 3 closes normally with 0, while
                                // a request for page 4 takes the branch below.
                                if (page <= totalPage) {
                                    refreshView.loadmoreFinish(0);
                                } else {
                                    // past the last page: stay on it and report that nothing more can be loaded
                                    page = totalPage +1;
                                    refreshView.loadmoreFinish(2);
                                }
                            } else {
                                Toast.makeText(MycarActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                // Rolling back makes the next load-more retry the page that just
                                // failed.
                                page--;
                                refreshView.loadmoreFinish(1);
                            }
                        } catch (JSONException e) {
                            // Unlike the bad-code and network paths, page is not decremented here,
                            // and the load-more indicator is closed only while page is within
                            // totalPage.
                            if (page <= totalPage) {
                                refreshView.loadmoreFinish(1);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(MycarActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        super.onFailure(statusCode, headers, responseString, throwable);
                        page--;
                        refreshView.loadmoreFinish(1);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Here the JSON overload delegates to the plain-text one, the reverse of
                        // the refresh handler, so the toast and the page decrement happen once per
                        // failure.
                        onFailure(statusCode, headers, (String) null, throwable);
                    }
                });
            }
        });
        no_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retrying from the empty-state view reuses the current page value, which is 1
                // unless load-more has run before.
                RequestParams params = new RequestParams();
                params.put("token", SharedPrefrenceUtil.getString(MycarActivity.this,"user_id",""));
                params.put("page",page);
                params.put("size", Const.SC_SIZE);
                showProgressDialog();
                initCarList(params);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Back always starts GerenActivity and finishes this one, rather than returning to
        // whatever activity lies below it on the back stack.
        Intent i = new Intent(MycarActivity.this,GerenActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Serves the first load and the empty-state retry. Unlike the refresh handler, it replaces
     * datalist outright, does not touch page, totalPage or the refresh indicators, and chooses
     * between showing the list and the no_data view. Callers show the progress dialog first, since
     * every outcome here dismisses it.
     */
    void initCarList(RequestParams params) {
        client.post(MycarActivity.this, Const.SC_HOST + Const.SC_MYCAR_LIST, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d("ress",response.toString());
                try {
                    if (response.getString("code").equals("200")) {
                        JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
                        datalist.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            datalist.add(jo);
                        }
                        adapter.notifyDataSetChanged();
                        // An empty result hides the pull-to-refresh container and shows no_data,
                        // whose click listener retries the request.
                        if(datalist.size() > 0)
                        {
                            refreshView.setVisibility(View.VISIBLE);
                            no_data.setVisibility(View.GONE);
                        }
                        else
                        {
                            refreshView.setVisibility(View.GONE);
                            no_data.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On a non-200 code the current list and view visibility are left as they
                        // were; only the server's message is shown.
                        Toast.makeText(MycarActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    dissmissProgressDialog();

                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(MycarActivity.this,"当前网络连接异常，请检查网络后重试！",Toast.LENGTH_SHORT).show();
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
     * The null check covers a call made before showProgressDialog has ever created the dialog.
     */
    private void dissmissProgressDialog() {
        if(progDialog!=null) {
            progDialog.dismiss();
        }
    }
    private void showProgressDialog() {
        // Only one dialog exists per activity; it is created lazily on the first call and reused
        // on each later show.
        if(progDialog==null){
            progDialog=new ProgressDialog(this);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }
    /**
     * Renders one mycarlist_item row per datalist entry, reading the row objects in place rather
     * than copying them.
     */
    class ListAdapter extends RecyclerView.Adapter{
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(MycarActivity.this).inflate(R.layout.mycarlist_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder)holder;
            // Declared final so the click listener below captures this row's object.
            final JSONObject jo = datalist.get(position);
            // getString throws on a missing key, which skips filling the remaining views of this
            // row, so those views keep whatever the recycled holder last showed.
            try {
                itemHolder.car_type.setText(jo.getString("cartypename"));
                itemHolder.car_num.setText(jo.getString("brand_num"));
                itemHolder.car_pow.setText("约"+jo.getString("power")+"%");
                // road2 falls back to 0 when missing or not numeric; it is scaled by 0.1 and
                // rounded to two decimals, so road2 123.456 gives 12.3456, Math.round(1234.56) =
                // 1235, and "约12.35km" is shown.
                Double range=jo.optDouble("road2", 0)*0.1;
                float car_juli=(float)(Math.round(range*100))/100;
                itemHolder.car_juli.setText("约"+car_juli+"km");
                loader.displayImage(jo.getString("image"),itemHolder.car_img);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(MycarActivity.this,MycardetailActivity.class);
                    try {
                        // If "id" is missing, the detail screen is still started, only without a
                        // carId extra.
                        i.putExtra("carId",jo.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(i);
                    // Finishing here means the detail screen replaces this list instead of sitting
                    // on top of it.
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
        /**
         * Looks up each view of the row once when the holder is created, so binding only sets
         * values on those cached views.
         */
        class ItemHolder extends RecyclerView.ViewHolder{
            TextView car_pow,car_juli,car_num,car_type,mycar_detail;
            ImageView car_img;
            public ItemHolder(View itemView) {
                super(itemView);
                car_pow = (TextView)itemView.findViewById(R.id.car_pow);
                car_juli = (TextView)itemView.findViewById(R.id.car_jjuli);
                car_num = (TextView)itemView.findViewById(R.id.car_num);
                car_type = (TextView)itemView.findViewById(R.id.car_type);
                car_img = (ImageView) itemView.findViewById(R.id.mycardetail_img);
                mycar_detail = (TextView)itemView.findViewById(R.id.mycar_detail);
            }

        }
    }
}
