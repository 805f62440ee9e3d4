/*
 * Builds the user centre screen: it shows the app's version name, asks a version endpoint whether
 * an update exists, and, if a "user_id" token is stored, posts that token to a user endpoint and
 * fills the phone, service number, audit status, unread badge and wallet text from the reply. Row
 * click handlers are set only once the user reply arrives. With code "200" each row opens its own
 * activity and finishes this one. With any other code, or when no token is stored, rows show a
 * login toast and the phone text leads to MainActivity. Fields uid, kefuPhone and shimingState are
 * written by the network callback and read later by click handlers, so they hold their empty
 * defaults until that reply lands.
 */
package com.dorsator.sharingcar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.View.CircleImageView;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.dorsator.sharingcar.util.VersionUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class GerenActivity extends AppCompatActivity {

    /**
     * Holds the most recently created instance; it is assigned in onCreate and never cleared here.
     */
    public static GerenActivity gerenActivity;
    TextView phone_text,shiming_state,qianbao_state,kefu_state,xiaoxi_new,version_num,version_new,version_txt;
    RelativeLayout shiming,qianbao,zhangdan,xingcheng,weizhang,kefu,mycar,xiaoxi,version;
    CircleImageView head_img;
    LinearLayout shezhi,back;
    AsyncHttpClient client;
    /**
     * Filled from data.id of a code-200 user reply and handed to SettingActivity; stays empty
     * otherwise.
     */
    String uid ="";
    String shimingState = "";
    /**
     * Number dialled by the kefu row; before the user reply it is empty, so the dialer opens with
     * only the "tel:" prefix.
     */
    String kefuPhone = "";
    /**
     * Unread count from the user reply; any value above zero shows the xiaoxi_new badge.
     */
    int news = 0;
    String Longitude = "";
    String Latitude = "";
    String versionName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.center_layout);

        gerenActivity = this;

        phone_text = (TextView) findViewById(R.id.phone_text);
        head_img = (CircleImageView) findViewById(R.id.head_img);
        shiming = (RelativeLayout) findViewById(R.id.shiming_item);
        shiming_state = (TextView) findViewById(R.id.shiming_state);
        qianbao = (RelativeLayout) findViewById(R.id.qianbao_item);
        qianbao_state = (TextView) findViewById(R.id.qianbao_state);
        zhangdan = (RelativeLayout) findViewById(R.id.zhangdan_item);
        xingcheng = (RelativeLayout) findViewById(R.id.xingcheng_item);
        weizhang = (RelativeLayout) findViewById(R.id.weizhang_item);
        kefu = (RelativeLayout) findViewById(R.id.kefu_item);
        mycar = (RelativeLayout) findViewById(R.id.mycar_item);
        kefu_state = (TextView) findViewById(R.id.kefu_state);
        xiaoxi = (RelativeLayout) findViewById(R.id.xiaoxi_item);
        shezhi = (LinearLayout) findViewById(R.id.shezhi_item);
        back = (LinearLayout) findViewById(R.id.back);
        xiaoxi_new = (TextView) findViewById(R.id.xiaoxi_new);
        version = (RelativeLayout) findViewById(R.id.version_item);
        version_new = (TextView) findViewById(R.id.version_new);
        version_num = (TextView) findViewById(R.id.version_num);
        version_txt = (TextView) findViewById(R.id.version_txt);

        client = new AsyncHttpClient();

        // The local version name is shown at once and also sent to the server, which may replace
        // the shown text with its own version_num.
        versionName = VersionUtil.getVersionName(this);

        version_num.setText(versionName);

        RequestParams params = new RequestParams();
        params.put("model","android");
        params.put("version_num",versionName);

        // The version check and the user lookup below run concurrently, and their callbacks update
        // separate views, so their order of arrival does not matter.
        findVersion(params);

        // A non-empty stored "user_id" is treated as signed in; the empty default means no token,
        // which takes the else branch.
        if(!SharedPrefrenceUtil.getString(this,"user_id","").equals("")) {
            RequestParams par = new RequestParams();
            par.add("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
            client.post(this, Const.SC_HOST + Const.SC_USER_INDEX, par, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // The code is compared as a string, so any other value, such as a rejected
                        // token, falls into the signed-out handling below.
                        if (response.getString("code").equals("200")) {
                            JSONObject userO = response.getJSONObject("data");

                            // Each get call throws JSONException on a missing key, which jumps to
                            // the catch and skips everything after it, including the row
                            // listeners; for example, a reply without "news" leaves every row
                            // without a handler.
                            news = userO.getInt("news");
                            uid = userO.getString("id");

                            phone_text.setText(userO.getString("phone"));
                            kefu_state.setText(userO.getString("service"));
                            kefuPhone = userO.getString("service");

                            // The service number is also persisted under "servicePhone", so it
                            // outlives this screen.
                            SharedPrefrenceUtil.putString(GerenActivity.this,"servicePhone",userO.getString("service"));

                            shimingState = userO.getString("audit_status");
                            // For example, news = 3 shows the badge and news = 0 hides it.
                            if (news > 0) {
                                xiaoxi_new.setVisibility(View.VISIBLE);
                            } else {
                                xiaoxi_new.setVisibility(View.GONE);
                            }

                            // Only "0" to "3" set a label; any other audit_status leaves
                            // shiming_state with its layout text.
                            switch (userO.getString("audit_status")) {
                                case "0":
                                    shiming_state.setText("未提交过材料");
                                    break;
                                case "1":
                                    shiming_state.setText("审核中");
                                    break;
                                case "2":
                                    shiming_state.setText("未通过");
                                    break;
                                case "3":
                                    shiming_state.setText("已认证");
                                    break;
                            }

                            // Every row listener here starts its target and finishes this
                            // activity, so the back stack no longer holds this screen.
                            shiming.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(GerenActivity.this, ShimingActivity.class);
                                    // The raw audit_status string is passed on, so ShimingActivity
                                    // can choose what to show for each state.
                                    i.putExtra("shimingState", shimingState);
                                    startActivity(i);
                                    finish();
                                }
                            });

                            qianbao.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(GerenActivity.this, QianbaoActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });

                            zhangdan.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(GerenActivity.this, ZhangdanActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });

                            xingcheng.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(GerenActivity.this, OrderListActivity.class);
                                    // "type" is sent as the string "0", not an int.
                                    i.putExtra("type", "0");
                                    startActivity(i);
                                    finish();
                                }
                            });

                            weizhang.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(GerenActivity.this, WeizhangActivity.class);
                                    i.putExtra("type", "0");
                                    startActivity(i);
                                    finish();
                                }
                            });

                            mycar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(GerenActivity.this, MycarActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });

                            xiaoxi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(GerenActivity.this, XiaoxiActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            });
                            shezhi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(GerenActivity.this, SettingActivity.class);
                                    // Passes the uid read from the reply; SettingActivity receives
                                    // "" only if it were somehow clicked before that.
                                    i.putExtra("uid", uid);
                                    startActivity(i);
                                    finish();
                                }
                            });

                            // The wallet object is read last, after all listeners are set, so a
                            // missing "moneybag" loses only the wallet text.
                            JSONObject moneybag = userO.getJSONObject("moneybag");
                            qianbao_state.setText(moneybag.getString("currency"));
                        } else {
                            // A non-200 code gets the same signed-out handling as having no stored
                            // token, but the stored token is only cleared when the phone text is
                            // tapped.
                            phone_text.setText("点击登录");
                            phone_text.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The token is cleared before opening MainActivity so the
                                    // rejected token is not sent again; this activity is not
                                    // finished, so it stays on the back stack.
                                    SharedPrefrenceUtil.putString(GerenActivity.this, "user_id", "");
                                    Intent i = new Intent(GerenActivity.this, MainActivity.class);
                                    startActivity(i);
                                }
                            });
                            shiming.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                                }
                            });

                            qianbao.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                                }
                            });

                            zhangdan.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                                }
                            });

                            xingcheng.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                                }
                            });

                            weizhang.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                                }
                            });

                            xiaoxi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                                }
                            });
                            mycar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                                }
                            });
                            shezhi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged; any views and listeners set before the
                        // failing key keep their new state.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // On a network failure no row listeners are set, so taps on those rows do
                    // nothing; only kefu and back respond.
                    Toast.makeText(GerenActivity.this, "当前网络连接异常，请检查网络后重试！", Toast.LENGTH_SHORT).show();
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }else{
            // No token is stored, so rows are set up for a signed-out user without any network
            // call.
            phone_text.setText("点击登录");
            phone_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPrefrenceUtil.putString(GerenActivity.this, "user_id", "");
                    Intent i = new Intent(GerenActivity.this, MainActivity.class);
                    startActivity(i);
                }
            });
            shiming.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            qianbao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            zhangdan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            xingcheng.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            weizhang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            xiaoxi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            mycar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            shezhi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(GerenActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // kefuPhone is read at click time, so a tap after the user reply dials the server's
        // number.
        kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(kefuPhone);
            }
        });

        // The back button shares onBackPressed, so both routes lead to Main3Activity.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
    /**
     * A code of "200" is taken as an update being available: the server's version_num replaces the
     * local one, the update label and badge appear, and the row opens a download page. Any other
     * code shows the up-to-date label and hides the badge.
     */
    void findVersion(RequestParams params){
        client.post(this, Const.SC_HOST + Const.SC_USER_VERSIONGET, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getString("code").equals("200")) {
                        JSONObject jo = response.getJSONObject("data");
                        version_num.setText(jo.getString("version_num"));
                        version_txt.setText("版本更新");
                        version_new.setVisibility(View.VISIBLE);
                        version.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens a fixed web address through ACTION_VIEW, so whichever
                                // browser or store app handles it takes over.
                                Uri uri = Uri.parse("http://www.wandoujia.com/apps/com.dorsator.sharingcar");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        });
                    }else{
                        version_txt.setText("已是最新版本");
                        version_new.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // super is called after the view updates; the base handler does nothing that those
                // updates depend on.
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure the row keeps the local version name and the layout's default label,
                // and has no click handler.
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }
    /**
     * Back always starts Main3Activity and finishes this one, rather than returning to whatever
     * screen opened it.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this,Main3Activity.class);
        startActivity(i);
        finish();
    }

    /**
     * ACTION_DIAL only fills the number into the dialer and places no call, so no call permission
     * is needed; FLAG_ACTIVITY_NEW_TASK opens the dialer in its own task.
     */
    private void call(String phone) {
        Intent i = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + phone));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
