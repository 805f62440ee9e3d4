/*
 * Fetches records carrying brand_num, updated_time and money from a server by POST and shows them,
 * one per row, in a RecyclerView inside a pull-to-refresh layout. The endpoint depends on
 * totaldetailId: "0" uses SC_MYCAR_DAYIN, "1" uses SC_MYCAR_MONTHIN with year and month
 * parameters, and any other value uses SC_MYCAR_ALLIN. setListData loads the first page behind a
 * progress dialog, pull-down reloads page 1 and pull-up asks for the next page, and every response
 * adds its "list" entries to the shared totalArray that the adapter reads. In mode "1" the adapter
 * puts a header row of year and month labels first, and tapping a label reloads page 1 for the
 * chosen year and month through getDataByDate. totaldetailId must hold an integer string before
 * onActivityCreated, because the adapter's row layout is fixed from it there.
 */
package com.dorsator.sharingcar;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.refreshlib.view.PullToRefreshLayout;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class TotaldetailFrag extends Fragment{

    /**
     * Set in onAttach and used for every Toast and for inflating item rows, so these only work
     * once the fragment is attached.
     */
    Context context;

    PullToRefreshLayout refreshView;
    RecyclerView totaldetail_list;
    /**
     * Built in onActivityCreated, so it is null until then; every response handler calls
     * notifyDataSetChanged on it after changing totalArray.
     */
    ListAdapter adapter;
    LinearLayoutManager manager;
    TextView no_data;
    /**
     * One client instance serves all four request paths: refresh, load-more, date filter and
     * setListData.
     */
    AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Page number most recently requested by pull-to-refresh or load-more. onRefresh and
     * getDataByDate reset it to 1, onLoadMore raises it before sending, and failed load-mores
     * lower it again.
     */
    int page = 1;
    /**
     * Starts at 3 and is replaced by ceil(total / 10.0) from each refresh or load-more response;
     * getDataByDate and setListData leave it unchanged.
     */
    int totalPage = 3;
    /**
     * Backing list for the adapter, created in onCreateView; all request paths add to it, and
     * refresh, date filter and setListData clear it first.
     */
    List<JSONObject> totalArray;
    /**
     * Created lazily by showProgressDialog and then reused for every later load.
     */
    private ProgressDialog progDialog = null;//进度对话框

    /**
     * Picks the endpoint and parameters for every request, and onActivityCreated parses it into
     * the adapter's type; setListData overwrites it with its argument.
     */
    private String totaldetailId = "";
    public String getTotaldetailId() {
        return totaldetailId;
    }

    public void setTotaldetailId(String totaldetailId) {
        this.totaldetailId = totaldetailId;
    }

    /**
     * Keeps the attaching Context in the field so the asynchronous callbacks can show Toasts
     * without calling getContext again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Inflates the layout, looks up the list, refresh and empty-state views, and sets up pull-down
     * and pull-up handling; the adapter is attached later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters from XML are not applied
        // against the container and the view is not attached here.
        View v = inflater.inflate(R.layout.totaldetail_fraglayout, null);

        totaldetail_list = (RecyclerView) v.findViewById(R.id.totaldetail_list);
        refreshView = (PullToRefreshLayout) v.findViewById(R.id.refresh_view);
        no_data = (TextView) v.findViewById(R.id.no_data);

        // Created here, before onActivityCreated builds the adapter whose getItemCount reads this
        // list.
        totalArray = new ArrayList<JSONObject>();
        manager = new LinearLayoutManager(getActivity());

        // Both callbacks build the same parameters per mode and post them; they differ in how page
        // and the finish calls on the layout are handled.
        refreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                // A refresh always asks for page 1; the success handler clears totalArray only
                // when page is still 1.
                page = 1;
                RequestParams params = new RequestParams();
                String totalUrl = "";
                // Mode "0" and the fallback branch send token, page and size; mode "1" also sends
                // the year and month currently held in yearstr and monthstr.
                if (totaldetailId.equals("0")){
                    // The token value is the "user_id" entry read from SharedPrefrenceUtil, with
                    // an empty string when the entry is missing.
                    params.put("token", SharedPrefrenceUtil.getString(getContext(), "user_id", ""));
                    params.put("page", page);
                    params.put("size", Const.SC_SIZE);

                    totalUrl = Const.SC_HOST + Const.SC_MYCAR_DAYIN;
                }else if (totaldetailId.equals("1")){
                    //月
                    params.put("token", SharedPrefrenceUtil.getString(getContext(), "user_id", ""));
                    // yearstr and monthstr hold whatever getHeadView, setListData or a header tap
                    // last stored, so a refresh keeps the filter the user picked.
                    params.put("year", yearstr);
                    params.put("month", monthstr);
                    params.put("page", page);
                    params.put("size", Const.SC_SIZE);
                    totalUrl = Const.SC_HOST + Const.SC_MYCAR_MONTHIN;
                }else {
                    params.put("token", SharedPrefrenceUtil.getString(getContext(), "user_id", ""));
                    params.put("page", page);
                    params.put("size", Const.SC_SIZE);

                    totalUrl = Const.SC_HOST + Const.SC_MYCAR_ALLIN;
                }
                Log.d("totaldetailId====",totaldetailId);
                // The response handler below runs after the server answers, so it reads page and
                // totaldetailId as they are at that time, not as they were when the request was
                // sent.
                client.post(getContext(), totalUrl, params, new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // The "code" field is compared as a string, so a success code of "200"
                            // and a numeric 200 both pass, because getString converts numbers to
                            // text.
                            if (response.getString("code").equals("200")) {
                                Log.d("下拉刷新",response.toString());
                                int total = response.getJSONObject("data").getInt("total");
                                // Pages are counted at ten records each: total 25 gives ceil(2.5)
                                // = 3 pages, and total 0 gives 0.
                                totalPage = (int) Math.ceil(total / 10.0);
                                // Clearing only on page 1 means a load-more response that arrives
                                // during a refresh adds to the list instead of replacing it.
                                if (page == 1){
                                    totalArray.clear();
                                }
                                JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
                                for (int i = 0; i < jsonArray.length(); i++){
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    // Records without updated_time get an empty one, so
                                    // onBindViewHolder's getString("updated_time") does not throw
                                    // for them.
                                    if (!jo.has("updated_time")){
                                        jo.put("updated_time","");
                                    }
                                    totalArray.add(jo);
                                }
                                // In mode "1" the visibility toggle is skipped, so refreshView
                                // stays visible as setListData left it and no_data stays hidden,
                                // even when the chosen month has no records.
                                if (!totaldetailId.equals("1")){
                                    if (totalArray.size() > 0){
                                        refreshView.setVisibility(View.VISIBLE);
                                        no_data.setVisibility(View.GONE);

                                    }else{
                                        refreshView.setVisibility(View.GONE);
                                        no_data.setVisibility(View.VISIBLE);
                                    }
                                }

                                adapter.notifyDataSetChanged();
                                // page is normally still 1 here because onRefresh set it, so
                                // refreshFinish(0) is the usual call; loadmoreFinish runs only if
                                // a load-more raised page while this request was pending.
                                if (page == 1){
                                    refreshView.refreshFinish(0);
                                }else if (page <= totalPage){
                                    refreshView.loadmoreFinish(0);
                                }


                            }else {
                                // Any code other than "200" shows the server's "msg" text and
                                // calls refreshFinish with 1, the value every failure path of the
                                // refresh passes.
                                Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                refreshView.refreshFinish(1);
                            }
                        } catch (JSONException e) {
                            // A malformed body, such as a missing "data" or "list" key, ends the
                            // refresh or load-more indicator in the same way as a server error.
                            if (page == 1){
                                refreshView.refreshFinish(1);
                            }else if (page <= totalPage){
                                refreshView.loadmoreFinish(1);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Shows a network-error Toast and passes 1 to refreshFinish, so the
                        // pull-down indicator ends on every failure.
                        Toast.makeText(context, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        refreshView.refreshFinish(1);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failure whose body is plain text is sent to the JSON overload with a
                        // null body, so both failure kinds are handled in one place.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });


            }


            // Requests the page after the current one and adds its records to totalArray; page is
            // raised before sending so the parameters carry the new number.
            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // Example: after a refresh page is 1, so the first pull-up asks for page 2.
                page++;
                RequestParams params = new RequestParams();
                String totalUrl = "";
                if (totaldetailId.equals("0")){
                    params.put("token", SharedPrefrenceUtil.getString(getContext(), "user_id", ""));
                    params.put("page", page);
                    params.put("size", Const.SC_SIZE);

                    totalUrl = Const.SC_HOST + Const.SC_MYCAR_DAYIN;
                }else if (totaldetailId.equals("1")){
                    //月
                    params.put("token", SharedPrefrenceUtil.getString(getContext(), "user_id", ""));
                    params.put("year", yearstr);
                    params.put("month", monthstr);
                    params.put("page", page);
                    params.put("size", Const.SC_SIZE);

                    totalUrl = Const.SC_HOST + Const.SC_MYCAR_MONTHIN;
                }else {
                    params.put("token", SharedPrefrenceUtil.getString(getContext(), "user_id", ""));
                    params.put("page", page);
                    params.put("size", Const.SC_SIZE);

                    totalUrl = Const.SC_HOST + Const.SC_MYCAR_ALLIN;
                }
                // Load-more success checks page against the recomputed totalPage to decide whether
                // the end has been passed.
                client.post(getContext(), totalUrl, params, new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            if (response.getString("code").equals("200")) {
                                Log.d("上拉加载",response.toString());
                                // total is read as a double here and as an int in onRefresh;
                                // either way the ceiling gives the same page count, for example 25
                                // gives 3.
                                double total = response.getJSONObject("data").getDouble("total");
                                totalPage = (int) Math.ceil(total / 10.0);
                                if (page == 1){
                                    totalArray.clear();
                                }
                                JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
                                for (int i = 0; i < jsonArray.length(); i++){
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    if (!jo.has("updated_time")){
                                        jo.put("updated_time","");
                                    }
                                    totalArray.add(jo);
                                }
                                adapter.notifyDataSetChanged();
                                // Example: with total 25, totalPage is 3. A request for page 4
                                // returns, page stays 4 (totalPage + 1) and loadmoreFinish gets 2.
                                // Each later pull-up raises page to 5 and is pulled back to 4
                                // here.
                                if (page <= totalPage){
                                    refreshView.loadmoreFinish(0);
                                }else {
                                    page = totalPage + 1;
                                    refreshView.loadmoreFinish(2);
                                }
                            }else{
                                Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                // page is lowered again so the next pull-up asks for the same page
                                // number.
                                page--;
                                refreshView.loadmoreFinish(1);
                            }
                        } catch (JSONException e) {
                            // On a malformed body page is not lowered, and when page is already
                            // past totalPage no finish call is made on the layout.
                            if (page <= totalPage){
                                refreshView.loadmoreFinish(1);
                            }
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Toast.makeText(context, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        // Undoes the increment from onLoadMore, so a failed page 3 leaves page at
                        // 2 and the next pull-up asks for page 3 again.
                        page--;
                        refreshView.loadmoreFinish(1);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });


            }
        });

        return v;
    }


    /**
     * Builds the adapter now that the views from onCreateView exist, and sets its type from
     * totaldetailId; Integer.parseInt throws NumberFormatException unless totaldetailId holds an
     * integer string such as "0" or "1".
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        manager.setOrientation(LinearLayoutManager.VERTICAL);
        // The anonymous subclass provides the header view and also handles clicks on the header
        // labels, because ListAdapter implements View.OnClickListener.
        adapter = new ListAdapter(Integer.parseInt(totaldetailId)) {
            @Override
            public View getHeadView() {
                // Runs each time the RecyclerView creates a header holder, that is, only in mode
                // "1". It assigns the fragment's year and month label fields, so setListData's
                // header code needs this to have run first.
                View view = View.inflate(getContext(), R.layout.item_date, null);

                year_text = view.findViewById(R.id.year_text);
                year_1 = view.findViewById(R.id.year_1);
                year_2 = view.findViewById(R.id.year_2);
                year_3 = view.findViewById(R.id.year_3);

                month_text = view.findViewById(R.id.month_text);
                month_1 = view.findViewById(R.id.month_1);
                month_2 = view.findViewById(R.id.month_2);
                month_3 = view.findViewById(R.id.month_3);
                month_4 = view.findViewById(R.id.month_4);
                month_5 = view.findViewById(R.id.month_5);
                month_6 = view.findViewById(R.id.month_6);
                month_7 = view.findViewById(R.id.month_7);
                month_8 = view.findViewById(R.id.month_8);
                month_9 = view.findViewById(R.id.month_9);
                month_10 = view.findViewById(R.id.month_10);
                month_11 = view.findViewById(R.id.month_11);
                month_12 = view.findViewById(R.id.month_12);

                // The adapter itself is the click listener; onClick below tells the labels apart
                // by view id.
                year_1.setOnClickListener(this);
                year_2.setOnClickListener(this);
                year_3.setOnClickListener(this);

                month_1.setOnClickListener(this);
                month_2.setOnClickListener(this);
                month_3.setOnClickListener(this);
                month_4.setOnClickListener(this);
                month_5.setOnClickListener(this);
                month_6.setOnClickListener(this);
                month_7.setOnClickListener(this);
                month_8.setOnClickListener(this);
                month_9.setOnClickListener(this);
                month_10.setOnClickListener(this);
                month_11.setOnClickListener(this);
                month_12.setOnClickListener(this);

                // The label lists are rebuilt in the order of the fields, so index 0 is year_1 or
                // month_1. onClick and the month loop rely on this order to pick the highlighted
                // entry.
                yearlist = new ArrayList<>();
                monthlist = new ArrayList<>();
                yearlist.add(year_1);
                yearlist.add(year_2);
                yearlist.add(year_3);

                monthlist.add(month_1);
                monthlist.add(month_2);
                monthlist.add(month_3);
                monthlist.add(month_4);
                monthlist.add(month_5);
                monthlist.add(month_6);
                monthlist.add(month_7);
                monthlist.add(month_8);
                monthlist.add(month_9);
                monthlist.add(month_10);
                monthlist.add(month_11);
                monthlist.add(month_12);

                // Starts on the current calendar year and month, and stores them in yearstr and
                // monthstr so that refreshes filter by them until the user taps another label.
                Calendar cal=Calendar.getInstance();
                //年月的筛选
                yearstr = cal.get(Calendar.YEAR)+"";
                // year_1 shows the current year Y and is highlighted with white text on the
                // year_month_share drawable; year_2 and year_3 show Y-1 and Y-2 on the plain grey
                // background.
                year_1.setText(yearstr);

                year_1.setTextColor(Color.parseColor("#ffffff"));
                year_1.setBackgroundResource(R.drawable.year_month_share);

                year_2.setText((Integer.parseInt(yearstr) - 1) + "");
                year_2.setTextColor(Color.parseColor("#000000"));
                year_2.setBackgroundColor(Color.parseColor("#F6F6F6"));

                year_3.setText((Integer.parseInt(yearstr) - 2) + "");
                year_3.setTextColor(Color.parseColor("#000000"));
                year_3.setBackgroundColor(Color.parseColor("#F6F6F6"));

                // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12. In January MONTH is 0,
                // currentMonth becomes 1, and month_1 at index 0 is highlighted. monthstr gets the
                // number with no padding, so January gives "1".
                int currentMonth = (cal.get(Calendar.MONTH)+1);
                monthstr = currentMonth + "";
                for (int i = 0; i < monthlist.size(); i++){
                    if (i+1 == currentMonth){
                        monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                        monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                    }else{
                        monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                        monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                    }
                }
                return view;
            }

            // Each case highlights the tapped label, resets the others in its group, stores the
            // label's text in yearstr or monthstr and reloads through getDataByDate. The year and
            // the month are kept separately, so a tap changes only one of them.
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.year_1:
                        for (int i = 0; i < yearlist.size(); i++){
                            if (i == 0){
                                yearlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                yearlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                yearlist.get(i).setTextColor(Color.parseColor("#000000"));
                                yearlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        // The year text is taken from the label as shown, so it is whatever
                        // getHeadView or setListData last wrote there.
                        yearstr = year_1.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.year_2:
                        for (int i = 0; i < yearlist.size(); i++){
                            if (i == 1){
                                yearlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                yearlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                yearlist.get(i).setTextColor(Color.parseColor("#000000"));
                                yearlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        yearstr = year_2.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.year_3:
                        for (int i = 0; i < yearlist.size(); i++){
                            if (i == 2){
                                yearlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                yearlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                yearlist.get(i).setTextColor(Color.parseColor("#000000"));
                                yearlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        yearstr = year_3.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_1:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 0){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        // For month_1 to month_9 a "0" is put before the label text, so a label
                        // reading 3 gives "03". For month_10 to month_12 the text is used as it
                        // is. This differs from the unpadded monthstr set in getHeadView and
                        // setListData.
                        monthstr = "0" + month_1.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_2:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 1){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        monthstr = "0" + month_2.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_3:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 2){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        monthstr = "0" + month_3.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_4:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 3){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        monthstr = "0" + month_4.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_5:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 4){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        monthstr = "0" + month_5.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_6:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 5){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        monthstr = "0" + month_6.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_7:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 6){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        monthstr = "0" + month_7.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_8:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 7){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        monthstr = "0" + month_8.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_9:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 8){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        monthstr = "0" + month_9.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_10:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 9){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        // No zero is added from month_10 onward, so the label text is sent as
                        // shown.
                        monthstr = month_10.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_11:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 10){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        monthstr = month_11.getText().toString();
                        getDataByDate();
                        break;
                    case R.id.month_12:
                        for (int i = 0; i < monthlist.size(); i++){
                            if (i == 11){
                                monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                                monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                            }else{
                                monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                                monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                            }
                        }
                        monthstr = month_12.getText().toString();
                        getDataByDate();

                        break;
                }
            }
        };
        // The layout manager and adapter are attached only here, so the list shows nothing until
        // onActivityCreated has run.
        totaldetail_list.setLayoutManager(manager);
        totaldetail_list.setAdapter(adapter);
    }

    //月班收益明细的筛选开始
    LinearLayout year_text;
    /**
     * month_text and year_text are assigned in getHeadView but not read anywhere else here.
     */
    RelativeLayout month_text;

    /**
     * Year choice labels, bound by getHeadView and null until the header row is created;
     * setListData rewrites their text and colours.
     */
    TextView year_1;
    TextView year_2;
    TextView year_3;
    /**
     * Month choice labels, assigned in getHeadView; their index in monthlist is the month number
     * minus one.
     */
    TextView month_1;
    TextView month_2;
    TextView month_3;
    TextView month_4;
    TextView month_5;
    TextView month_6;
    TextView month_7;
    TextView month_8;
    TextView month_9;
    TextView month_10;
    TextView month_11;
    TextView month_12;

    /**
     * The same labels in order, so the click and highlight loops can find the selected one by
     * index.
     */
    List<TextView> yearlist;
    List<TextView> monthlist;
    //年月的筛选结束


    String yearstr = "";
    /**
     * Together with yearstr, the year and month filter sent by getDataByDate and by a mode "1"
     * refresh or load-more; empty until the header or setListData sets them.
     */
    String monthstr = "";

    /**
     * 根据不同的日期获取月班收益明细的数据
     */
    void getDataByDate(){
        Log.d("getData日期：",yearstr + "年" + monthstr + "月");
        // The dialog cannot be cancelled, so each branch of the handler below dismisses it:
        // success, server error code, malformed body and network failure.
        showProgressDialog();
        // Starts paging over for the new date; page is sent as the literal "1", and totalPage
        // keeps the value from the last refresh or load-more.
        page = 1;
        // Records from the earlier date are removed before the request is sent; the adapter is
        // told only when a successful response arrives.
        totalArray.clear();
        RequestParams params = new RequestParams();

        //月
        params.put("token", SharedPrefrenceUtil.getString(getContext(), "user_id", ""));
        params.put("year", yearstr);
        params.put("month", monthstr);
        params.put("page", "1");
        params.put("size", Const.SC_SIZE);
        // Always uses the SC_MYCAR_MONTHIN endpoint whatever totaldetailId holds, since only the
        // mode "1" header calls this method.
        String totalUrl = Const.SC_HOST + Const.SC_MYCAR_MONTHIN;
        client.post(getContext(), totalUrl, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        Log.d("月收益明细",response.toString());

                        // Unlike refresh, this handler does not read "total" and does not change
                        // the no_data or refreshView visibility.
                        JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (!jsonObject.has("updated_time")){
                                jsonObject.put("updated_time","");
                            }
                            totalArray.add(jsonObject);
                        }
                        adapter.notifyDataSetChanged();

                        dissmissProgressDialog();
                    }else {
                        Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(context, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                dissmissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Sets the mode from index and loads its first page behind the progress dialog. For "1" it
     * also resets the header to the current year and month. The adapter's type was fixed when
     * onActivityCreated built it, so a new index here does not add or remove the header row.
     */
    public void setListData(String index){
        //这里写获取数据的代码
        showProgressDialog();
        // Stored before the request so that the response handler and later refreshes use the new
        // mode.
        totaldetailId = index;
        Log.d("init日期：",yearstr + "年" + monthstr + "月");
        // page is not reset here, so a later pull-up goes on from the page number left by the last
        // refresh or load-more.
        totalArray.clear();
        RequestParams params = new RequestParams();
        String totalUrl = "";
        if (totaldetailId.equals("0")){
            params.put("token", SharedPrefrenceUtil.getString(getContext(), "user_id", ""));
            params.put("page", "1");
            params.put("size", Const.SC_SIZE);

            totalUrl = Const.SC_HOST + Const.SC_MYCAR_DAYIN;
        }else if (totaldetailId.equals("1")){
            //月
            params.put("token", SharedPrefrenceUtil.getString(getContext(), "user_id", ""));
            params.put("page", "1");
            params.put("size", Const.SC_SIZE);

            totalUrl = Const.SC_HOST + Const.SC_MYCAR_MONTHIN;
        }else {
            params.put("token", SharedPrefrenceUtil.getString(getContext(), "user_id", ""));
            params.put("page", "1");
            params.put("size", Const.SC_SIZE);

            totalUrl = Const.SC_HOST + Const.SC_MYCAR_ALLIN;
        }
        client.post(getContext(), totalUrl, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        Log.d("收益明细",response.toString());

                        JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
                        for (int i = 0; i < jsonArray.length(); i++){
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (!jsonObject.has("updated_time")){
                                jsonObject.put("updated_time","");
                            }
                            totalArray.add(jsonObject);
                        }

                        // As in onRefresh, mode "1" keeps refreshView visible so the header row
                        // stays shown when no records come back; the other modes swap in no_data
                        // when the list is empty.
                        if (!totaldetailId.equals("1")){
                            if (totalArray.size() > 0){
                                refreshView.setVisibility(View.VISIBLE);
                                no_data.setVisibility(View.GONE);

                            }else{
                                refreshView.setVisibility(View.GONE);
                                no_data.setVisibility(View.VISIBLE);
                            }
                        }

                        adapter.notifyDataSetChanged();

                        dissmissProgressDialog();
                    }else {
                        Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(context, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                dissmissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });

        //月收益明细筛选
        if (totaldetailId.equals("1")){
            refreshView.setVisibility(View.VISIBLE);
            no_data.setVisibility(View.GONE);
            Calendar cal=Calendar.getInstance();
            //年月的筛选
            yearstr = cal.get(Calendar.YEAR)+"";
            year_1.setText(yearstr);

            year_1.setTextColor(Color.parseColor("#ffffff"));
            year_1.setBackgroundResource(R.drawable.year_month_share);

            year_2.setText((Integer.parseInt(yearstr) - 1) + "");
            year_2.setTextColor(Color.parseColor("#000000"));
            year_2.setBackgroundColor(Color.parseColor("#F6F6F6"));

            year_3.setText((Integer.parseInt(yearstr) - 2) + "");
            year_3.setTextColor(Color.parseColor("#000000"));
            year_3.setBackgroundColor(Color.parseColor("#F6F6F6"));

            // Same highlight rule as getHeadView: month index i is highlighted when i+1 equals the
            // 1-based current month.
            int currentMonth = (cal.get(Calendar.MONTH)+1);
            monthstr = currentMonth + "";
            for (int i = 0; i < monthlist.size(); i++){
                if (i+1 == currentMonth){
                    monthlist.get(i).setTextColor(Color.parseColor("#ffffff"));
                    monthlist.get(i).setBackgroundResource(R.drawable.year_month_share);
                }else{
                    monthlist.get(i).setTextColor(Color.parseColor("#000000"));
                    monthlist.get(i).setBackgroundColor(Color.parseColor("#F6F6F6"));
                }
            }
        }

    }

    /**
     * 关闭对话框
     */
    private void dissmissProgressDialog(){
        // Checks for null because a dismiss can come before any dialog has been created.
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * 显示对话框
     */
    private void showProgressDialog(){
        // A single dialog is created on first use and reused, so overlapping loads share one
        // dialog and the first dismiss hides it.
        if (progDialog == null)
            progDialog = new ProgressDialog(getContext());
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot close it; only dissmissProgressDialog does, from a
        // response or failure callback.
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }

    /**
     * Turns totalArray into rows. When type is 1, position 0 is a header from getHeadView and
     * record i sits at position i+1; for any other type record i is at position i. The subclass
     * provides getHeadView and the click handling for the header.
     */
    abstract class ListAdapter extends  RecyclerView.Adapter implements View.OnClickListener{
        /**
         * Copied from the constructor argument and never changed, so header layout stays fixed for
         * the adapter's life.
         */
        private int type = 0;
        /**
         * Two distinct view-type tags returned by getItemViewType and checked in
         * onCreateViewHolder.
         */
        private static final int TYPE_HEAD = 101;
        private static final int TYPE_NORMAL = 102;

        public ListAdapter(int type){
            this.type = type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header holders wrap a newly built getHeadView result, which also reassigns the
            // fragment's label fields each time one is created.
            if(viewType == TYPE_HEAD){
                return new HeadItemHolder(getHeadView());
            }else{
                // Inflated with the parent but not attached, so the row's XML layout parameters
                // apply within the RecyclerView.
                return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.totaldetail_item, parent, false));
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Only record rows are bound here; the header's content is set up in getHeadView and
            // changed by onClick and setListData.
            if (getItemViewType(position) == TYPE_NORMAL){
                ItemHolder itemHolder = (ItemHolder) holder;
                JSONObject jo;
                // Position 0 is the header in type 1, so one is subtracted: position 3 reads
                // totalArray.get(2).
                if (type == 1){
                    jo = totalArray.get(position - 1);
                }else {
                    jo = totalArray.get(position);
                }
                // A record missing brand_num or money throws, and the row keeps any text set
                // before the failing field, which may come from the record it last showed.
                try {
                    itemHolder.car_code.setText(jo.getString("brand_num"));
                    itemHolder.total_time.setText(jo.getString("updated_time"));
                    itemHolder.total_price.setText(jo.getString("money"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the first position of a type 1 adapter is a header; every other position is a
            // record row.
            if (type == 1 && position == 0)
                return TYPE_HEAD;
            else
                return TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            // Adds one for the header in type 1, so 5 records give 6 positions and an empty list
            // still shows the header.
            if (type == 1)
                return totalArray.size() + 1;
            else
                return totalArray.size();
        }


        /**
         * Holds the three text views of a record row, found once when the row is inflated.
         */
        class ItemHolder extends RecyclerView.ViewHolder{
            TextView car_code;
            TextView total_time;
            TextView total_price;

            public ItemHolder(View itemView) {
                super(itemView);
                car_code = itemView.findViewById(R.id.car_code);
                total_time = itemView.findViewById(R.id.total_time);
                total_price = itemView.findViewById(R.id.total_price);
            }
        }

        /**
         * Has no fields of its own because the header's labels are held in the fragment's fields.
         */
        class HeadItemHolder extends  RecyclerView.ViewHolder{

            public HeadItemHolder(View itemView) {
                super(itemView);

            }
        }


        /**
         * Provided by the anonymous subclass in onActivityCreated; called from onCreateViewHolder
         * only when the view type is the header's.
         */
        public abstract View getHeadView();
    }
}
