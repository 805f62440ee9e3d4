/*
 * Shows the registration agreement. onCreate posts type=content1 to the public-content endpoint
 * and, on a "200" code, renders the returned HTML in the WebView. Any other code shows the
 * server's msg, and a network failure shows Const.SC_NET_TXT.
 */
package com.dorsator.sharingcar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.util.Const;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册条款页面
 */
public class ClauseActivity extends AppCompatActivity {
    WebView web_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        web_view = (WebView) findViewById(R.id.web_view);
        ((TextView) findViewById(R.id.daohang_title)).setText("用户协议");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RequestParams params = new RequestParams();
        params.put("type", "content1");
        new AsyncHttpClient().post(this, Const.SC_HOST + Const.SC_PUBLIC_ALL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // code is read with getString, which turns a numeric 200 in the JSON into
                    // text, so it still matches.
                    if (response.getString("code").equals("200")) {
                        // data is taken as a complete HTML string. With a null base URL, relative
                        // links in it have nothing to resolve against.
                        web_view.loadDataWithBaseURL(null, response.getString("data"), "text/html", "utf-8", null);
                    } else {
                        Toast.makeText(ClauseActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing key is only logged, so the WebView stays empty and no toast
                    // appears.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(ClauseActivity.this, Const.SC_NET_TXT, Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
}
