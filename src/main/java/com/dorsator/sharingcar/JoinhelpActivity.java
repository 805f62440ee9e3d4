/*
 * Shows a page titled 加盟指南 whose body is HTML fetched from the server. onCreate binds the views,
 * sets the header title and posts type=content2 to the public-content endpoint. The response
 * handler either loads the returned data string into the WebView or toasts the server's message.
 * The on-screen back control and the system back key both go through onBackPressed, which opens
 * JoinActivity instead of returning through the activity stack.
 */
package com.dorsator.sharingcar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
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

/**
 * 加盟指南页面
 */
public class JoinhelpActivity extends AppCompatActivity {
    LinearLayout back;
    WebView web_view;
    TextView daohang_title;
    AsyncHttpClient client;
    /**
     * Text placed in the header bar by onCreate.
     */
    String title = "加盟指南";
    /**
     * Created lazily by showProgressDialog and then reused. It stays null until that method runs,
     * which is why dissmissProgressDialog checks for null before dismissing.
     */
    private ProgressDialog progDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        web_view = (WebView) findViewById(R.id.web_view);
        back = (LinearLayout) findViewById(R.id.back);
        daohang_title = (TextView) findViewById(R.id.daohang_title);

        client = new AsyncHttpClient();

        daohang_title.setText(title);
        RequestParams params = new RequestParams();
        params.put("type","content2");
        initData(params);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the overridden onBackPressed, so the on-screen button and the
                // hardware back key behave the same.
                onBackPressed();
            }
        });
    }

    /**
     * Replaces the default back behaviour: it starts JoinActivity explicitly and finishes this
     * page, so back always lands on JoinActivity whatever launched this screen.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this,JoinActivity.class);
        startActivity(i);
        finish();
    }
    void initData (RequestParams params){
        // Success is decided by the body's code field equalling the string 200, not by the HTTP
        // status. Every branch closes the progress dialog, including a body missing code or data,
        // which lands in the JSONException catch without a toast.
        client.post(this, Const.SC_HOST + Const.SC_PUBLIC_ALL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")){
                        String content = response.getString("data");
                        web_view.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
                        dissmissProgressDialog();
                    }else {
                        Toast.makeText(JoinhelpActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                        dissmissProgressDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dissmissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Reached on network errors or error responses. Only a generic connection message
                // is shown, whatever the status code.
                Toast.makeText(JoinhelpActivity.this,"当前网络连接异常，请检查网络后重试！",Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dissmissProgressDialog();
            }
        });
    }
    /**
     * 关闭dialog
     */
    private void dissmissProgressDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }
    /**
     * 显示进度条
     */
    private void showProgressDialog() {
        // Keeps one dialog instance. It is not cancelable, so the user cannot close it with back
        // while a request is pending.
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
