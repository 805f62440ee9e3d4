/*
 * Shows the user's wallet bill records in a paged RecyclerView backed by the wallet-list endpoint.
 * initList requests the current page at startup and whenever the empty-state text is tapped; it
 * replaces the list and toggles between the list and that text. The pull-to-refresh listener
 * reloads page 1, and load-more advances the shared page counter and appends results, stepping the
 * counter back on the non-200 and network-failure paths. Both recompute totalPage from the
 * server's total. ListAdapter renders datalist, taking each row's label, icon, sign and amount
 * from the record's "kind" and "change_type". Back goes to GerenActivity.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class ZhangdanActivity extends AppCompatActivity {

  LinearLayout back;
  RecyclerView zhangdan_list;
  PullToRefreshLayout refreshView;
  PullableListView listView;
  TextView no_data;

  LinearLayoutManager manager;

  /**
   * page is the 1-based page last requested and is shared by initList, refresh and load-more.
   * totalPage stays 0 until a refresh or load-more reply sets it.
   */
  int page = 1, totalPage = 0;

  /**
   * Raw record objects in display order; this list is the adapter's only data source, so each
   * change to it is followed by notifyDataSetChanged.
   */
  List<JSONObject> datalist;
  AsyncHttpClient client;
  ListAdapter adapter;

  private ProgressDialog progDialog = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.zhangdan_layout);
    back = (LinearLayout) findViewById(R.id.back);
    zhangdan_list = (RecyclerView) findViewById(R.id.zhangdan_list);
    refreshView = (PullToRefreshLayout) findViewById(R.id.refresh_view);
    no_data = (TextView) findViewById(R.id.no_data);

    manager = new LinearLayoutManager(ZhangdanActivity.this);
    datalist = new ArrayList<>();
    adapter = new ListAdapter();
    client = new AsyncHttpClient();

    manager.setOrientation(LinearLayoutManager.VERTICAL);
    zhangdan_list.setLayoutManager(manager);
    zhangdan_list.setAdapter(adapter);

    // The first load sends the field value of page, which is 1 when the activity is created.
    showProgressDialog();

    initList();

    refreshView.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Refresh resets page to 1 before building the request, which is what makes the reply
        // handler below clear and replace the list.
        page = 1;
        RequestParams params = new RequestParams();
        params.add("token",
            SharedPrefrenceUtil.getString(ZhangdanActivity.this, "user_id", ""));
        params.add("page", page + "");
        params.add("size", String.valueOf(Const.SC_SIZE));

        client.post(ZhangdanActivity.this, Const.SC_HOST + Const.SC_WALLET_LIST,
            params, new JsonHttpResponseHandler() {
              @Override public void onSuccess(int statusCode, Header[] headers,
                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                  if (response.getString("code").equals("200")) {
                    JSONObject jsonObject = response.getJSONObject("data");
                    int total = jsonObject.getInt("total");
                    // Page count divides by ten records per page: a total of 23 gives ceil(2.3) =
                    // 3 pages, and a total of 0 gives 0.
                    totalPage = (int) Math.ceil((total / 10.0));

                    if (page == 1) {
                      datalist.clear();

                    }

                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                      JSONObject jo = jsonArray.getJSONObject(i);
                      datalist.add(jo);
                    }

                    adapter.notifyDataSetChanged();

                    // In this file the finish calls get status 0 on success and 1 on failure;
                    // load-more also passes 2 once the last page has been passed.
                    if (page == 1) {
                      refreshView.refreshFinish(0);
                    } else if (page <= totalPage) {
                      refreshView.loadmoreFinish(0);
                    }
                  } else {
                    // A non-200 code shows the server's "msg" and ends the pull with status 1; if
                    // "msg" is missing, getString throws and the catch ends it instead.
                    Toast.makeText(ZhangdanActivity.this, response.getString("msg"),
                        Toast.LENGTH_SHORT).show();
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

              // A refresh failure shows the network toast and ends the pull with status 1; page
              // stays at 1.
              @Override public void onFailure(int statusCode, Header[] headers,
                  String responseString, Throwable throwable) {
                Toast.makeText(ZhangdanActivity.this, "当前网络连接异常，请检查网络后重试！",
                    Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, responseString, throwable);
                refreshView.refreshFinish(1);
              }

              // JSON-bodied failures are routed to the string overload with a null body, so both
              // failure kinds behave the same.
              @Override public void onFailure(int statusCode, Header[] headers,
                  Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
              }
            });
      }

      @Override public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        // page is advanced before sending. The non-200 and network-failure paths below undo this
        // with page--, so the next attempt asks for the same page again.
        page++;
        RequestParams params = new RequestParams();
        params.add("token",
            SharedPrefrenceUtil.getString(ZhangdanActivity.this, "user_id", ""));
        params.add("page", page + "");
        params.add("size", String.valueOf(Const.SC_SIZE));

        client.post(ZhangdanActivity.this, Const.SC_HOST + Const.SC_WALLET_LIST,
            params, new JsonHttpResponseHandler() {
              @Override public void onSuccess(int statusCode, Header[] headers,
                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                  if (response.getString("code").equals("200")) {
                    JSONObject jsonObject = response.getJSONObject("data");
                    // total is read as a double here, so total / 10 is floating-point division: 23
                    // gives ceil(2.3) = 3.
                    double total = jsonObject.getDouble("total");
                    totalPage = (int) Math.ceil((total / 10));

                    if (page == 1) {
                      datalist.clear();
                    }

                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                      JSONObject jo = jsonArray.getJSONObject(i);
                      datalist.add(jo);
                    }

                    adapter.notifyDataSetChanged();

                    // Past the last page, for example page 4 with totalPage 3, page is set to
                    // totalPage + 1 = 4 and status 2 is reported. Each later load-more then asks
                    // for page 5 and is set back to 4 again.
                    if (page <= totalPage) {
                      refreshView.loadmoreFinish(0);
                    } else {
                      page = totalPage + 1;
                      refreshView.loadmoreFinish(2);
                    }
                  } else {
                    Toast.makeText(ZhangdanActivity.this, response.getString("msg"),
                        Toast.LENGTH_SHORT).show();
                    page--;
                    refreshView.loadmoreFinish(1);
                  }
                } catch (JSONException e) {
                  if (page <= totalPage) {
                    refreshView.loadmoreFinish(1);
                  }
                  e.printStackTrace();
                }
              }

              @Override public void onFailure(int statusCode, Header[] headers,
                  String responseString, Throwable throwable) {
                Toast.makeText(ZhangdanActivity.this, "当前网络连接异常，请检查网络后重试！",
                    Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, responseString, throwable);
                // Stepping back the earlier increment means a retry requests the same page instead
                // of skipping one.
                page--;
                refreshView.loadmoreFinish(1);
              }

              @Override public void onFailure(int statusCode, Header[] headers,
                  Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, (String) null, throwable);
              }
            });
      }
    });

    back.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    // Tapping the empty-state text shows the spinner again and reruns initList, whose reply paths
    // all dismiss it.
    no_data.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showProgressDialog();
        initList();
      }
    });
  }

  /**
   * Starts a new GerenActivity and finishes this screen instead of returning down the back stack.
   */
  @Override public void onBackPressed() {
    Intent i = new Intent(ZhangdanActivity.this, GerenActivity.class);
    startActivity(i);
    finish();
  }

  /**
   * Sends whatever value page currently holds, not a fixed page 1, together with the stored token
   * and the configured page size.
   */
  void initList() {
    RequestParams params = new RequestParams();
    params.add("token",
        SharedPrefrenceUtil.getString(ZhangdanActivity.this, "user_id", ""));
    params.add("page", page + "");
    params.add("size", String.valueOf(Const.SC_SIZE));

    client.post(ZhangdanActivity.this, Const.SC_HOST + Const.SC_WALLET_LIST,
        params, new JsonHttpResponseHandler() {
          @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
              if (response.getString("code").equals("200")) {
                // The list is cleared on every successful reply, so this load always replaces the
                // contents rather than appending.
                datalist.clear();

                JSONArray jsonArray = response.getJSONObject("data").getJSONArray("list");
                for (int i = 0; i < jsonArray.length(); i++) {
                  JSONObject jo = jsonArray.getJSONObject(i);
                  datalist.add(jo);
                }

                adapter.notifyDataSetChanged();

                // Visibility follows the list after the reply. An empty "list" array hides the
                // pull layout and shows the tappable no_data text, which retries through initList.
                if (datalist.size() > 0) {
                  refreshView.setVisibility(View.VISIBLE);
                  no_data.setVisibility(View.GONE);
                } else {
                  refreshView.setVisibility(View.GONE);
                  no_data.setVisibility(View.VISIBLE);
                }
              } else {
                Toast.makeText(ZhangdanActivity.this, response.getString("msg"),
                    Toast.LENGTH_SHORT).show();
              }
              // The dialog is dismissed for both 200 and non-200 codes; the catch dismisses it
              // when the reply lacks the expected fields.
              dissmissProgressDialog();
            } catch (JSONException e) {
              e.printStackTrace();
              dissmissProgressDialog();
            }
          }

          @Override public void onFailure(int statusCode, Header[] headers, String responseString,
              Throwable throwable) {
            dissmissProgressDialog();
            Toast.makeText(ZhangdanActivity.this, "当前网络连接异常，请检查网络后重试！",
                Toast.LENGTH_SHORT).show();
            super.onFailure(statusCode, headers, responseString, throwable);
          }

          @Override public void onFailure(int statusCode, Header[] headers, Throwable throwable,
              JSONObject errorResponse) {
            onFailure(statusCode, headers, (String) null, throwable);
          }
        });
  }

  /**
   * Declared with the raw adapter type, so onBindViewHolder has to cast. Every holder is created
   * as an ItemHolder from zhangdan_item, so the cast holds.
   */
  class ListAdapter extends RecyclerView.Adapter {

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new ItemHolder(
          LayoutInflater.from(ZhangdanActivity.this).inflate(R.layout.zhangdan_item, parent, false));
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ItemHolder h = (ItemHolder) holder;

      // position indexes datalist directly, in step with getItemCount, which returns
      // datalist.size().
      JSONObject jo = datalist.get(position);

      Log.d("jo", jo.toString());

      try {
        // "kind" selects the bill category; change_type "0" is shown as an outgoing amount
        h.zhangdan_jine.setTextColor(Color.parseColor("#F08A24"));
        switch (jo.getString("kind")) {
          case "0":
            if (jo.getString("change_type").equals("0")) {
              h.zhangdan_jine.setText("-" + jo.getString("currency"));
              h.zhangdan_jine.setTextColor(Color.parseColor("#809EBC"));
            } else {
              h.zhangdan_jine.setText("+" + jo.getString("currency"));
            }
            h.zhangdan_type.setText("壹币充值");
            h.zhangdan_img.setImageResource(R.drawable.wallet_money);
            break;

          case "1":
            if (jo.getString("change_type").equals("0")) {
              h.zhangdan_jine.setText("-" + jo.getString("deposit"));
              h.zhangdan_jine.setTextColor(Color.parseColor("#809EBC"));
            } else {
              h.zhangdan_jine.setText("+" + jo.getString("deposit"));
            }
            h.zhangdan_type.setText("保证金充值");
            h.zhangdan_img.setImageResource(R.drawable.wallet_safe);
            break;

          case "2":
            if (jo.getString("change_type").equals("0")) {
              // For kinds 2 and 3 the amount is currency unless currency parses to zero, in which
              // case deposit is shown: currency "0.00" with deposit "50" shows "-50", while
              // currency "12" shows "-12".
              h.zhangdan_jine.setText("-"+(Double.parseDouble(jo.getString("currency")) == 0.0 ? jo.getString("deposit") : jo.getString("currency")));
              h.zhangdan_jine.setTextColor(Color.parseColor("#809EBC"));
            } else {
              h.zhangdan_jine.setText("+"+(Double.parseDouble(jo.getString("currency")) == 0.0 ? jo.getString("deposit") : jo.getString("currency")));
            }
            h.zhangdan_type.setText("订单支付");
            h.zhangdan_img.setImageResource(R.drawable.wallet_card);
            break;

          case "3":
            if (jo.getString("change_type").equals("0")) {
              h.zhangdan_jine.setText("-"+(Double.parseDouble(jo.getString("currency")) == 0.0 ? jo.getString("deposit") : jo.getString("currency")));
              h.zhangdan_jine.setTextColor(Color.parseColor("#809EBC"));
            } else {
              h.zhangdan_jine.setText("+"+(Double.parseDouble(jo.getString("currency")) == 0.0 ? jo.getString("deposit") : jo.getString("currency")));
            }
            h.zhangdan_type.setText("违章付款");
            h.zhangdan_img.setImageResource(R.drawable.wallet_peccancy);
            break;

          case "4":
            if (jo.getString("change_type").equals("0")) {
              // Kinds 4 to 7 add currency and deposit as doubles and print the double, so currency
              // "10" with deposit "99" shows "-109.0", decimal part included.
              h.zhangdan_jine.setText(
                  "-" + (Double.parseDouble(jo.getString("currency")) + Double.parseDouble(
                      jo.getString("deposit"))));
              h.zhangdan_jine.setTextColor(Color.parseColor("#809EBC"));
            } else {
              h.zhangdan_jine.setText("+" + (Double.parseDouble(jo.getString("currency")) + Double
                  .parseDouble(jo.getString("deposit"))));
            }
            h.zhangdan_type.setText("首充");
            h.zhangdan_img.setImageResource(R.drawable.wallet_first);
            break;

          case "5":
            if (jo.getString("change_type").equals("0")) {
              h.zhangdan_jine.setText(
                  "-" + (Double.parseDouble(jo.getString("currency")) + Double.parseDouble(
                      jo.getString("deposit"))));
              h.zhangdan_jine.setTextColor(Color.parseColor("#809EBC"));
            } else {
              h.zhangdan_jine.setText("+" + (Double.parseDouble(jo.getString("currency")) + Double
                  .parseDouble(jo.getString("deposit"))));
            }
            h.zhangdan_type.setText("提现");
            h.zhangdan_img.setImageResource(R.drawable.wallet_money);
            break;


          case "6":
            if (jo.getString("change_type").equals("0")) {
              h.zhangdan_jine.setText(
                  "-" + (Double.parseDouble(jo.getString("currency")) + Double.parseDouble(
                      jo.getString("deposit"))));
              h.zhangdan_jine.setTextColor(Color.parseColor("#809EBC"));
            } else {
              h.zhangdan_jine.setText("+" + (Double.parseDouble(jo.getString("currency")) + Double
                  .parseDouble(jo.getString("deposit"))));
            }
            h.zhangdan_type.setText("违章支出");
            h.zhangdan_img.setImageResource(R.drawable.wallet_money);
            break;

          case "7":
            if (jo.getString("change_type").equals("0")) {
              h.zhangdan_jine.setText(
                  "-" + (Double.parseDouble(jo.getString("currency")) + Double.parseDouble(
                      jo.getString("deposit"))));
              h.zhangdan_jine.setTextColor(Color.parseColor("#809EBC"));
            } else {
              h.zhangdan_jine.setText("+" + (Double.parseDouble(jo.getString("currency")) + Double
                  .parseDouble(jo.getString("deposit"))));
            }
            h.zhangdan_type.setText("面对面用车违约支出");
            h.zhangdan_img.setImageResource(R.drawable.wallet_money);
            break;
        }

        // created_time is shown exactly as the server sends it, with no reformatting.
        h.zhangdan_time.setText(jo.getString("created_time"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override public int getItemCount() {
      return datalist.size();
    }

    /**
     * The four row views are looked up once per inflated row, so binding does not repeat
     * findViewById.
     */
    class ItemHolder extends RecyclerView.ViewHolder {

      ImageView zhangdan_img;
      TextView zhangdan_type, zhangdan_time, zhangdan_jine;

      public ItemHolder(View itemView) {
        super(itemView);
        zhangdan_img = (ImageView) itemView.findViewById(R.id.zhangdan_item_img);
        zhangdan_type = (TextView) itemView.findViewById(R.id.zhangdan_item_type);
        zhangdan_time = (TextView) itemView.findViewById(R.id.zhangdan_item_time);
        zhangdan_jine = (TextView) itemView.findViewById(R.id.zhangdan_item_jine);
      }
    }
  }

  /**
   * The null check covers the case where showProgressDialog never ran.
   */
  private void dissmissProgressDialog() {
    if (progDialog != null) {
      progDialog.dismiss();
    }
  }

  /**
   * One dialog instance is created lazily and reused, so a tap on the empty text reshows the same
   * dialog instead of adding another.
   */
  private void showProgressDialog() {
    if (progDialog == null) {
      progDialog = new ProgressDialog(this);
    }
    progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    // 设置进度条是否为不明确
    progDialog.setIndeterminate(false);
    progDialog.setCancelable(false);
    progDialog.setMessage("正在加载");
    progDialog.show();
  }
}
