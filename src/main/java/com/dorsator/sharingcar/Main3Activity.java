/*
 * Home page with three entry buttons and a news list. onCreate wires each button to open its page
 * and finish this one, then loads the news once. onResume fetches the user's car-use status each
 * time the page comes back and stores it in shared preferences under dcState and msg. Both
 * requests send the stored user_id as token over the shared client and expect the same reply
 * shape: code "200" carries data, and any other code carries a msg that is shown as a toast.
 */
package com.dorsator.sharingcar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.util.Const;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页：用车、我的、加盟入口与新闻列表
 */
public class Main3Activity extends AppCompatActivity {
    /**
     * Refers to the instance created last; it is assigned in onCreate.
     */
    public static Main3Activity main3Activity;
    /**
     * One client serves both the news request and the status request.
     */
    AsyncHttpClient client;
    LinearLayout news_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main3_layout);
        main3Activity = this;
        news_list = (LinearLayout) findViewById(R.id.news_list);
        client = new AsyncHttpClient();
        findViewById(R.id.yongche_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(new Intent(Main3Activity.this, YongcheActivity.class));
            }
        });
        findViewById(R.id.geren_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(new Intent(Main3Activity.this, GerenActivity.class));
            }
        });
        findViewById(R.id.join_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(new Intent(Main3Activity.this, JoinActivity.class));
            }
        });
        // News loads only here, so coming back through onResume does not refresh the list.
        initNews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first resume, so the status is fetched right after onCreate as
        // well as on every return.
        judgeUserStatus();
    }

    void go(Intent i) {
        startActivity(i);
        // Because this page finishes after starting the new one, Back on the new page does not
        // reach this instance; the home page has to be started again.
        finish();
    }

    void initNews() {
        RequestParams params = new RequestParams();
        // An empty token is sent when no user_id is stored.
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        client.post(this, Const.SC_HOST + Const.SC_NEWS_CAROUSEL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        JSONArray dataArray = response.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            final JSONObject jo = dataArray.getJSONObject(i);
                            // Inflating against news_list with attachToRoot set to false gives the
                            // item the container's layout params without adding it. The cast
                            // requires the layout's root view to be a TextView.
                            TextView item = (TextView) LayoutInflater.from(Main3Activity.this).inflate(R.layout.main3_news_item, news_list, false);
                            item.setText(jo.getString("title"));
                            // The id is captured for each item, so each click opens the news that
                            // item was built for.
                            final String nid = jo.getString("id");
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(Main3Activity.this, NewsActivity.class);
                                    i.putExtra("nid", nid);
                                    go(i);
                                }
                            });
                            // Items are appended to whatever the container already holds.
                            news_list.addView(item);
                        }
                    } else {
                        Toast.makeText(Main3Activity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A JSON error partway through keeps the items added so far and drops the
                    // rest.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Main3Activity.this, Const.SC_NET_TXT, Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * 用户用车状态，保存给用车页面使用
     */
    void judgeUserStatus() {
        RequestParams params = new RequestParams();
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        client.post(this, Const.SC_HOST + Const.SC_USERCAR_JUDGEUSERSTATUS, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        // data is stored as text under dcState. A non-200 reply leaves the
                        // previously saved dcState and msg unchanged.
                        SharedPrefrenceUtil.putString(Main3Activity.this, "dcState", response.getString("data"));
                        // optString stores an empty string when msg is absent instead of raising a
                        // JSONException.
                        SharedPrefrenceUtil.putString(Main3Activity.this, "msg", response.optString("msg"));
                    } else {
                        Toast.makeText(Main3Activity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Main3Activity.this, Const.SC_NET_TXT, Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
}
