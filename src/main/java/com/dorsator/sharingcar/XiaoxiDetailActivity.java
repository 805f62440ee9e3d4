/*
 * Shows the detail of one message. onCreate reads the "nId" extra, shows a blocking spinner
 * dialog, and getData posts that id to the message-info endpoint with the stored "user_id" as
 * token. On code "200" the handler fills the time and content views from the response's "data"
 * object and dismisses the dialog. Every other reply and each failure path also dismisses it, and
 * the non-200 and network paths show a toast. Back, from the button or the system key, starts
 * XiaoxiActivity and finishes this screen.
 */
package com.dorsator.sharingcar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class XiaoxiDetailActivity extends AppCompatActivity {

  TextView news_time, news_info;
  AsyncHttpClient client;
  LinearLayout back;
  String nId = "";
  private ProgressDialog progDialog = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_xiaoxi_detail);
    // getStringExtra returns null when the launching intent carries no "nId" extra, and that value
    // is what getData later sends as "id".
    nId = getIntent().getStringExtra("nId");
    news_time = (TextView) findViewById(R.id.news_time);
    news_info = (TextView) findViewById(R.id.news_info);
    back = (LinearLayout) findViewById(R.id.back);
    client = new AsyncHttpClient();

    // The dialog is not cancelable and is shown before the request starts, so each branch of the
    // response handler has to dismiss it or the screen stays blocked.
    showProgressDialog();

    getData();

    back.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  /**
   * Rather than popping the back stack, this starts a fresh XiaoxiActivity and finishes this one.
   */
  @Override public void onBackPressed() {
    Intent i = new Intent(XiaoxiDetailActivity.this, XiaoxiActivity.class);
    startActivity(i);
    finish();
  }

  private void getData() {
    RequestParams params = new RequestParams();
    // The stored "user_id" preference is sent under the parameter name "token"; the empty-string
    // default is sent when nothing is stored.
    params.put("token", SharedPrefrenceUtil.getString(XiaoxiDetailActivity.this, "user_id", ""));
    params.put("id", nId);
    client.post(XiaoxiDetailActivity.this, Const.SC_HOST + Const.SC_USER_MSGINFO, params,
        new JsonHttpResponseHandler() {
          @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);

            try {
              // getString and getJSONObject throw JSONException when "code", "data",
              // "created_time2" or "content" is missing, and that lands in the catch, which only
              // dismisses the dialog.
              if (response.getString("code").equals("200")) {
                JSONObject jo = response.getJSONObject("data");
                news_time.setText(jo.getString("created_time2"));
                news_info.setText(jo.getString("content"));
                dissmissProgressDialog();
              } else {
                Toast.makeText(XiaoxiDetailActivity.this, response.getString("msg"),
                    Toast.LENGTH_SHORT).show();
                dissmissProgressDialog();
              }
            } catch (JSONException e) {
              dissmissProgressDialog();
              e.printStackTrace();
            }
          }

          @Override public void onFailure(int statusCode, Header[] headers, String responseString,
              Throwable throwable) {
            dissmissProgressDialog();
            Toast.makeText(XiaoxiDetailActivity.this, "当前网络连接异常，请检查网络后重试！",
                Toast.LENGTH_SHORT).show();
            super.onFailure(statusCode, headers, responseString, throwable);
          }

          // Failures that carry a JSON body pass a null string body to the other overload, so both
          // kinds dismiss the dialog and show the same toast.
          @Override public void onFailure(int statusCode, Header[] headers, Throwable throwable,
              JSONObject errorResponse) {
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
   * A single dialog instance is created lazily and reused, so repeated calls reconfigure and
   * reshow it instead of stacking new dialogs.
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
