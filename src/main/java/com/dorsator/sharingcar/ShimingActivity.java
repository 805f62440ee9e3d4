/*
 * Real-name verification page driven by the shimingState extra. States 1 and 3 show the info panel
 * and fetch the saved name and ID number; any other value shows the form. In the form, each photo
 * button opens its upload dialog, and onActivityResult passes a successful result to upload.
 * upload encodes the photo at sdcardTempFile and stores the server's reference in id_img or
 * drive_img. submit then sends the typed fields with both references and returns to GerenActivity
 * on success. All three requests share one client and send the stored user_id as token.
 */
package com.dorsator.sharingcar;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsator.sharingcar.util.Const;
import com.dorsator.sharingcar.util.ImageFactory;
import com.dorsator.sharingcar.util.PhotoUpLoad2;
import com.dorsator.sharingcar.util.PhotoUpLoad3;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证页面：shimingState 0未认证 1审核中 2未通过 3已认证
 */
public class ShimingActivity extends AppCompatActivity {
    AsyncHttpClient client;
    EditText real_name, id_number;
    TextView shenfenzheng_btn, jiashi_btn;
    Dialog idDialog, driveDialog;
    /**
     * Empty until the matching upload succeeds. submit refuses to send while either is empty, and
     * a new upload of the same kind replaces the value.
     */
    String id_img = "";
    String drive_img = "";
    /**
     * upload reads this one path for both the ID card photo and the driver's licence photo.
     */
    private File sdcardTempFile = new File(Environment.getExternalStorageDirectory(), "driver_image.jpg");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shiming_layout);
        // May be null, which falls through to the 未认证 form.
        String shimingState = getIntent().getStringExtra("shimingState");
        client = new AsyncHttpClient();
        real_name = (EditText) findViewById(R.id.real_name);
        id_number = (EditText) findViewById(R.id.id_number);
        shenfenzheng_btn = (TextView) findViewById(R.id.shenfenzheng_btn);
        jiashi_btn = (TextView) findViewById(R.id.jiashi_btn);
        // Both dialogs are built once here and reused on every tap.
        idDialog = new PhotoUpLoad2().PhotoUpLoad(this);
        driveDialog = new PhotoUpLoad3().PhotoUpLoad(this);

        TextView state = (TextView) findViewById(R.id.shiming_state);
        // State 1 shows 审核中 and state 3 shows 已认证; only these two states load data.
        if ("1".equals(shimingState) || "3".equals(shimingState)) {
            state.setText("1".equals(shimingState) ? "认证状态：审核中" : "认证状态：已认证");
            findViewById(R.id.shiming_info).setVisibility(View.VISIBLE);
            getData();
        } else {
            // State 2 asks for resubmission; 0, null or any other value shows 未认证.
            state.setText("2".equals(shimingState) ? "认证状态：审核未通过，请重新提交" : "认证状态：未认证");
            findViewById(R.id.shiming_form).setVisibility(View.VISIBLE);
        }

        shenfenzheng_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idDialog.show();
            }
        });
        jiashi_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                driveDialog.show();
            }
        });
        findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Back from either panel returns to GerenActivity rather than to the previous page.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, GerenActivity.class));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers and unrelated request codes are ignored. The request code alone tells
        // upload which slot to fill.
        if (resultCode == RESULT_OK && (requestCode == PhotoUpLoad2.shenfenzheng || requestCode == PhotoUpLoad3.jiashi2)) {
            upload(requestCode == PhotoUpLoad2.shenfenzheng);
        }
    }

    void upload(final boolean isIdCard) {
        // The bitmap from sdcardTempFile is passed through ImageFactory.ratio with 240 and 480
        // before encoding, so the processed image is sent rather than the original file bytes.
        Bitmap bit = ImageFactory.ratio(ImageFactory.getBitmap(sdcardTempFile.getPath()), 240.0F, 480.0F);
        RequestParams params = new RequestParams();
        // The Base64 text is wrapped as a JPEG data URI by prefixing data:image/jpeg;base64,.
        params.put("base64", "data:image/jpeg;base64," + ImageFactory.bitmapToBase64(bit));
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        client.post(this, Const.SC_HOST + Const.SC_UPLOAD_AUTHIMG, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        // isIdCard was fixed when the request started, so each reply fills its own
                        // slot even if both uploads are in flight.
                        if (isIdCard) {
                            id_img = response.getString("data");
                            // The button text changes only after the server accepts the image,
                            // showing which photos are done.
                            shenfenzheng_btn.setText("身份证已上传");
                        } else {
                            drive_img = response.getString("data");
                            jiashi_btn.setText("驾驶证已上传");
                        }
                    } else {
                        // On a non-200 reply the slot keeps its previous value.
                        Toast.makeText(ShimingActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(ShimingActivity.this, Const.SC_NET_TXT, Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    void submit() {
        String name = real_name.getText().toString().trim();
        String number = id_number.getText().toString().trim();
        // Both fields are trimmed first, so input made only of spaces counts as empty. This check
        // runs before the photo check, so missing text is reported first.
        if (name.equals("") || number.equals("")) {
            Toast.makeText(this, "请填写真实姓名和身份证号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (id_img.equals("") || drive_img.equals("")) {
            Toast.makeText(this, "请上传身份证和驾驶证照片", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        params.put("real_name", name);
        params.put("id_number", number);
        params.put("id_img", id_img);
        params.put("drive_img", drive_img);
        // Sends the trimmed name and number with the two image references returned by earlier
        // uploads.
        client.post(this, Const.SC_HOST + Const.SC_VERIFY_SETDATA, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        Toast.makeText(ShimingActivity.this, "提交成功，请等待审核", Toast.LENGTH_SHORT).show();
                        // Success leaves through onBackPressed, which opens GerenActivity and
                        // finishes this page.
                        onBackPressed();
                    } else {
                        // Any other code keeps the form and its uploaded references for another
                        // try.
                        Toast.makeText(ShimingActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(ShimingActivity.this, Const.SC_NET_TXT, Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Called only for states 1 and 3, where the info panel is visible.
     */
    void getData() {
        RequestParams params = new RequestParams();
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        client.post(this, Const.SC_HOST + Const.SC_VERIFY_GETDATA, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getString("code").equals("200")) {
                        // data must be an object with real_name and id_number. If a key is
                        // missing, the exception is only logged and the labels keep their layout
                        // text.
                        JSONObject data = response.getJSONObject("data");
                        ((TextView) findViewById(R.id.info_name)).setText("真实姓名：" + data.getString("real_name"));
                        ((TextView) findViewById(R.id.info_number)).setText("身份证号：" + data.getString("id_number"));
                    } else {
                        Toast.makeText(ShimingActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A network failure leaves the info labels as laid out.
                Toast.makeText(ShimingActivity.this, Const.SC_NET_TXT, Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }
}
