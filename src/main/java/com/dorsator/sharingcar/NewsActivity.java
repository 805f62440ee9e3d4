/*
 * Shows one article picked by the "nid" intent extra. It posts the id to the article info
 * endpoint, then puts the returned "title" into a text view and the HTML "body" into a WebView
 * with JavaScript enabled. A progress dialog that cannot be cancelled covers the request, and
 * every handler path dismisses it.
 */
package com.dorsator.sharingcar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class NewsActivity extends AppCompatActivity {
    AsyncHttpClient client;
    LinearLayout back;
    /**
     * Sent as "id"; getStringExtra gives null when the launching intent has no "nid" extra.
     */
    String nid = "";
    private ProgressDialog progDialog = null;
    WebView web_view;
    TextView daohang_title;
    /**
     * A fixed navigation-bar title, set once in onCreate; the article's own title goes into
     * news_title instead.
     */
    String title = "文章详情";
    LinearLayout news_title_lin;
    TextView news_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        nid = getIntent().getStringExtra("nid");
        back = (LinearLayout) findViewById(R.id.back);
        web_view = (WebView) findViewById(R.id.web_view);
        daohang_title = (TextView) findViewById(R.id.daohang_title);
        news_title_lin = (LinearLayout) findViewById(R.id.news_title_lin);
        news_title = (TextView) findViewById(R.id.news_title);
        client = new AsyncHttpClient();
        daohang_title.setText(title);
        web_view.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps link navigation inside this WebView rather than
        // passing it to another app.
        web_view.setWebViewClient(new WebViewClient());
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        showProgressDialog();
        RequestParams params = new RequestParams();
        params.put("id", nid);
        client.post(NewsActivity.this, Const.SC_HOST + Const.SC_ARTICLE_INFO, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only a string code of "200" with a "data" object fills the page; any other
                    // code shows the server's "msg" and leaves the WebView empty.
                    if (response.getString("code").equals("200")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        news_title.setText(jsonObject.getString("title"));
                        // A null base URL means relative links and resources in the body have no
                        // site to resolve against; the body is read as UTF-8 HTML.
                        web_view.loadDataWithBaseURL(null, jsonObject.getString("body"), "text/html", "utf-8", null);
                        dissmissProgressDialog();
                    } else {
                        Toast.makeText(NewsActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
                // The superclass callback runs after the views are updated and the dialog is
                // dismissed.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // String-bodied failures land here directly, and JSON-bodied ones are forwarded by
                // the other overload, so both close the dialog and show the same toast.
                dissmissProgressDialog();
                Toast.makeText(NewsActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The null cast selects the String overload, so the two failure paths share one
                // body.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

    /**
     * Back always opens Main3Activity and finishes this screen, rather than returning to the
     * activity that launched it.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, Main3Activity.class);
        startActivity(i);
        finish();
    }

    //销毁进度对话框
    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * 显示进度对话框
     */
    private void showProgressDialog() {

        // The dialog is created on first use only; after that the same instance is reconfigured
        // and shown again.
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }

        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(false);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }
}
