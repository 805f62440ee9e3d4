/*
 * Login and registration screen that authenticates with a phone number and an SMS code. One layout
 * holds both modes: visi_index records which panel is shown, and registvisibility flips it while
 * clearing the inputs and resetting the countdown. The send-code button validates the number,
 * signs a request and asks the server to send an SMS. The login and register buttons post the
 * phone number and the typed code. On success they store the returned token under user_id, finish
 * any open Main3Activity and GerenActivity, and start a fresh Main3Activity. openHomeIfLoggedIn
 * skips this screen when a token is already stored.
 */
package com.dorsator.sharingcar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.View.CircleImageView;
import com.dorsator.sharingcar.util.MD5;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.dorsator.sharingcar.util.TimeCount;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import com.dorsator.sharingcar.util.Const;

public class MainActivity extends Activity implements View.OnClickListener {
    LinearLayout login_go,regist_go,ver_go,reg_clause;
    RelativeLayout login,register;
    EditText phone_num,ver_num;
    CircleImageView head_img;
    /**
     * 0 means the login panel is showing and 1 the register panel. It also decides whether the SMS
     * request is sent with type login or register.
     */
    int visi_index = 0;
    TextView regist_btn,login_btn,get_send,reg_text;
    TimeCount timeCount;
    /**
     * Set from the data field of a successful SMS response and reset to empty once login or
     * registration succeeds.
     */
    String codeStr = "";
    AsyncHttpClient client;
    AppCompatCheckBox reg_redio;
    /**
     * One dialog shared by the send-code, login and register flows. Each show method only changes
     * the message on this instance, so a later show replaces the text of an earlier one.
     */
    private ProgressDialog progDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        login = (RelativeLayout) findViewById(R.id.login);
        register = (RelativeLayout) findViewById(R.id.register);
        phone_num = (EditText) findViewById(R.id.phone_num);
        ver_num = (EditText) findViewById(R.id.ver_num);
        ver_go = (LinearLayout) findViewById(R.id.ver_go);
        regist_btn = (TextView) findViewById(R.id.regist_btn);
        regist_go = (LinearLayout) findViewById(R.id.regist_go);
        login_btn = (TextView) findViewById(R.id.login_btn);
        login_go = (LinearLayout) findViewById(R.id.login_go);
        head_img = (CircleImageView) findViewById(R.id.head_img);
        get_send = (TextView) findViewById(R.id.get_send);
        reg_clause = (LinearLayout) findViewById(R.id.reg_clause);
        reg_redio = (AppCompatCheckBox) findViewById(R.id.reg_redio);
        reg_text = (TextView) findViewById(R.id.reg_text);

        client = new AsyncHttpClient();
        // Built with 60000, 1000 and the send-code view. The SMS handlers below start it after a
        // successful send, and call cancel and onFinish on every failure.
        timeCount = new TimeCount(60000, 1000, get_send);
       get_send.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // The dialog is shown before any validation, so every early-exit branch below must
               // dismiss it.
               showProgressDialog();
               String phoneNum = phone_num.getText().toString();
               if (phoneNum != null && !"".equals(phoneNum)){
                   if (checkPhone(phoneNum)){
                       final RequestParams params = new RequestParams();
                       // Hour-level stamp in the pattern yyyyMMddHH, ten digits. The same
                       // phone-plus-stamp string is sent as phone and hashed into the signature,
                       // so both must use this single dateTime value.
                       SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");
                       String dateTime = dateFormat.format(new Date());
                       params.add("phone",phoneNum + dateTime);
                       // Math.random() lies in [0,1), so the factor lies in [1,10) and the product
                       // in [100000,1000000). The int cast therefore yields a six-digit number:
                       // for example, 0.5 gives 5.5*100000 = 550000.
                       int sc_code = (int) ((Math.random() * 9 + 1)*100000);
                       String scCodeStr = MD5.md5("" + sc_code);
                       String pMd5 = MD5.md5(phoneNum + dateTime);
                       // 签名 = md5(md5(手机号+时间) + md5(随机码))
                       String signStr = MD5.md5(pMd5 + scCodeStr);
                       params.add("sign",signStr);
                       if (visi_index == 0){
                           params.add("type","login");
                       }else {
                           params.add("type","register");
                       }
                       // The server receives the MD5 of the random number, the same value folded
                       // into sign, never the raw number itself.
                       params.add("code",scCodeStr);
                       // Sent as GET. The code field in the body, not the HTTP status, decides
                       // success.
                       client.get(MainActivity.this, Const.SC_HOST + Const.SC_SMS_NEW, params, new JsonHttpResponseHandler() {
                           @Override
                           public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                               Log.d("res====",String.valueOf(statusCode));
                               try {
                                   if (response.getString("code").equals("200")){
                                       // On success the countdown is restarted. Every failure path
                                       // below instead cancels it and calls onFinish directly.
                                       timeCount.onFinish();
                                       timeCount.start();
                                       codeStr = response.getString("data");
                                       Toast.makeText(MainActivity.this,"验证码发送成功",Toast.LENGTH_SHORT).show();
                                       dissmissProgressDialog();

                                   }else {
                                       dissmissProgressDialog();
                                       timeCount.cancel();
                                       timeCount.onFinish();
                                       Toast.makeText(MainActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                                   }
                               } catch (JSONException e) {
                                   dissmissProgressDialog();
                                   e.printStackTrace();
                                   timeCount.cancel();
                                   timeCount.onFinish();
                               }
                               super.onSuccess(statusCode, headers, response);
                           }

                           @Override
                           public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                               dissmissProgressDialog();
                               Toast.makeText(MainActivity.this,"验证码发送失败，请稍后重试！",Toast.LENGTH_SHORT).show();
                               super.onFailure(statusCode, headers, responseString, throwable);
                               timeCount.cancel();
                               timeCount.onFinish();
                           }

                           // Forwards JSON error bodies to the String overload above. The (String)
                           // cast selects that overload, so both failure kinds share the
                           // dismissal, the toast and the countdown reset.
                           @Override
                           public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                               onFailure(statusCode, headers, (String) null, throwable);
                           }
                       });
                   }else {
                       Toast.makeText(MainActivity.this,"请输入正确手机号",Toast.LENGTH_SHORT).show();
                       dissmissProgressDialog();
                   }
               }else {
                   Toast.makeText(MainActivity.this,"请输入手机号",Toast.LENGTH_SHORT).show();
                   dissmissProgressDialog();
               }

           }
       });

        regist_go.setOnClickListener(this);
        login_go.setOnClickListener(this);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before the checks below, so each branch that rejects input also dismisses
                // it.
                showLoginProgressDialog();
                String phoneStr = phone_num.getText().toString();
                if (phoneStr != null && !"".equals(phoneStr)){
                    String codeNum = ver_num.getText().toString();
                    if (codeNum != null && !"".equals(codeNum)){
                            RequestParams params = new RequestParams();
                            // Login sends the raw phone number and the typed code, without the
                            // time stamp or signature that the SMS request uses.
                            params.add("phone",phoneStr);
                            params.add("code",codeNum);
                            client.post(MainActivity.this, Const.SC_HOST + Const.SC_LOGIN, params, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    try {
                                        if (response.getString("code").equals("200")){
                                            // The token is stored under the key user_id, and
                                            // openHomeIfLoggedIn treats any non-empty value there
                                            // as logged in. The data object must contain both
                                            // token and service, or JSONException skips the
                                            // navigation.
                                            SharedPrefrenceUtil.putString(MainActivity.this,"user_id",response.getJSONObject("data").getString("token"));
                                            SharedPrefrenceUtil.putString(MainActivity.this,"servicePhone",response.getJSONObject("data").getString("service"));
                                            codeStr = "";
                                            Toast.makeText(MainActivity.this,"登录成功",Toast.LENGTH_SHORT).show();
                                            // Already-open Main3Activity and GerenActivity
                                            // instances, reached through their static fields, are
                                            // finished before a new Main3Activity starts, so only
                                            // the fresh instance remains.
                                            if (Main3Activity.main3Activity != null){
                                                Main3Activity.main3Activity.finish();
                                            }
                                            if (GerenActivity.gerenActivity != null){
                                                GerenActivity.gerenActivity.finish();
                                            }
                                            Intent i = new Intent(MainActivity.this,Main3Activity.class);
                                            startActivity(i);
                                            MainActivity.this.finish();
                                            dissmissProgressDialog();
                                        }else {
                                            dissmissProgressDialog();
                                            Toast.makeText(MainActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        // A malformed body closes the dialog but shows no message,
                                        // and the user stays on this screen.
                                        dissmissProgressDialog();
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                    Toast.makeText(MainActivity.this,"登录失败，请稍后重试！",Toast.LENGTH_SHORT).show();
                                    super.onFailure(statusCode, headers, throwable, errorResponse);
                                    dissmissProgressDialog();
                                }
                            });
                    }else {
                        dissmissProgressDialog();
                        Toast.makeText(MainActivity.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                    }

                }else {
                    dissmissProgressDialog();
                    Toast.makeText(MainActivity.this,"请输入手机号",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Register starts without a click handler. Only checking the clause box attaches one, and
        // unchecking removes it again, so the request can only be sent while the box is checked.
        regist_btn.setOnClickListener(null);
        reg_redio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // The checked style marks the button as active. The else branch restores the
                    // inactive background and white text.
                    regist_btn.setBackgroundResource(R.drawable.login_btn);
                    regist_btn.setTextColor(Color.parseColor("#845C01"));
                    regist_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showRegProgressDialog();
                            String phoneStr = phone_num.getText().toString();
                            if (phoneStr != null && !"".equals(phoneStr)){
                                String codeNum = ver_num.getText().toString();
                                if (codeNum != null && !"".equals(codeNum)){
                                        RequestParams params = new RequestParams();
                                        params.add("phone",phoneStr);
                                        params.add("code",codeNum);
                                        client.post(MainActivity.this, Const.SC_HOST + Const.SC_REGIST, params, new JsonHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                super.onSuccess(statusCode, headers, response);
                                                try {
                                                    if (response.getString("code").equals("200")){
                                                        codeStr="";
                                                        Toast.makeText(MainActivity.this,"注册成功",Toast.LENGTH_SHORT).show();
                                                        // Registration stores only the token. Unlike login,
                                                        // it writes no servicePhone entry.
                                                        SharedPrefrenceUtil.putString(MainActivity.this,"user_id",response.getJSONObject("data").getString("token"));
                                                        if (Main3Activity.main3Activity != null){
                                                            Main3Activity.main3Activity.finish();
                                                        }
                                                        if (GerenActivity.gerenActivity != null){
                                                            GerenActivity.gerenActivity.finish();
                                                        }
                                                        Intent i = new Intent(MainActivity.this,Main3Activity.class);
                                                        startActivity(i);
                                                        MainActivity.this.finish();
                                                        dissmissProgressDialog();
                                                    }else {
                                                        dissmissProgressDialog();
                                                        Toast.makeText(MainActivity.this,response.getString("msg"),Toast.LENGTH_SHORT).show();
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    dissmissProgressDialog();
                                                }

                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                Toast.makeText(MainActivity.this,"注册失败，请稍后重试！",Toast.LENGTH_SHORT).show();
                                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                                dissmissProgressDialog();
                                            }
                                        });

                                }else {
                                    dissmissProgressDialog();
                                    Toast.makeText(MainActivity.this,"请输入验证码",Toast.LENGTH_SHORT).show();
                                }

                            }else {
                                dissmissProgressDialog();
                                Toast.makeText(MainActivity.this,"请输入手机号",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else {
                    regist_btn.setBackgroundResource(R.drawable.reg_btn);
                    regist_btn.setTextColor(Color.parseColor("#ffffff"));
                    regist_btn.setOnClickListener(null);
                }
            }
        });
        // Opens ClauseActivity without finishing this screen, so back returns here with the inputs
        // kept.
        reg_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,ClauseActivity.class);
                startActivity(intent);
            }
        });
        // Runs last in onCreate, after every listener is attached. With a stored token it opens
        // Main3Activity and finishes this activity at once.
        openHomeIfLoggedIn();
    }
    /**
     * Both branches clear both inputs and cancel the countdown so a timer started in one mode does
     * not carry into the other. A visi_index other than 0 or 1 leaves the screen unchanged.
     */
    void registvisibility(){
        if (visi_index == 0){
            phone_num.setText("");
            ver_num.setText("");
            regist_go.setVisibility(View.GONE);
            regist_btn.setVisibility(View.VISIBLE);

            login_btn.setVisibility(View.GONE);
            login_go.setVisibility(View.VISIBLE);

            login.setVisibility(View.GONE);
            register.setVisibility(View.VISIBLE);
            reg_clause.setVisibility(View.VISIBLE);
            visi_index = 1;

            timeCount.cancel();
            timeCount.onFinish();

        }else if (visi_index == 1){
            phone_num.setText("");
            ver_num.setText("");
            regist_go.setVisibility(View.VISIBLE);
            regist_btn.setVisibility(View.GONE);

            login_btn.setVisibility(View.VISIBLE);
            login_go.setVisibility(View.GONE);

            login.setVisibility(View.VISIBLE);
            register.setVisibility(View.GONE);
            reg_clause.setVisibility(View.GONE);
            visi_index = 0;

            timeCount.cancel();
            timeCount.onFinish();
        }
    }
    void openHomeIfLoggedIn (){
        // The empty default means a missing key counts as logged out.
        if (!SharedPrefrenceUtil.getString(MainActivity.this,"user_id","").equals("")){
            Intent i = new Intent(MainActivity.this,Main3Activity.class);
            startActivity(i);
            finish();
        }
    }
    /**
     * Accepts exactly eleven digits starting with 13, 14, 15, 17 or 18. For example, 13800000000
     * matches, while 16800000000 or a ten-digit number does not. The pattern is compiled on every
     * call, and a null str throws.
     */
    public static boolean checkPhone(String str) throws PatternSyntaxException { // 验证手机号
        String regExp = "^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9])|(14[0-9]))\\d{8}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * Shared by regist_go and login_go, so either link flips the mode.
     */
    @Override
    public void onClick(View v) {
     registvisibility();
    }

    /**
     * Returns the SHA-1 digest of the app's first signing certificate as uppercase hex pairs
     * joined by colons, or null if the package lookup or the digest algorithm fails.
     */
    public static String sHA1(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] cert = info.signatures[0].toByteArray();
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < publicKey.length; i++) {
                // 0xFF & widens the signed byte to 0–255, so byte -1 becomes 255 and prints as FF.
                // A single-digit result such as A for 10 gets a leading zero, so every byte takes
                // two characters.
                String appendString = Integer.toHexString(0xFF & publicKey[i])
                        .toUpperCase(Locale.US);
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }
            String result = hexString.toString();
            // Drops the colon appended after the last byte. A 20-byte digest gives 20×3−1 = 59
            // characters.
            return result.substring(0, result.length() - 1);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
    private void dissmissProgressDialog() {
        // Null-safe because the dialog only exists after one of the show methods has run.
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        // Cancelable, unlike the join-help page's dialog, so the user can dismiss it with back
        // while a request is still running.
        progDialog.setCancelable(true);
        progDialog.setMessage("正在加载");
        progDialog.show();
    }
    /**
     * Same setup as showProgressDialog with a login message. It reuses the shared instance.
     */
    private void showLoginProgressDialog() {
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.setMessage("正在登录...");
        progDialog.show();
    }
    /**
     * Same setup again with a registration message. Whichever show method ran last determines the
     * text.
     */
    private void showRegProgressDialog() {
        if (progDialog == null) {
            progDialog = new ProgressDialog(this);
        }
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        progDialog.setCancelable(true);
        progDialog.setMessage("正在注册...");
        progDialog.show();
    }

}
