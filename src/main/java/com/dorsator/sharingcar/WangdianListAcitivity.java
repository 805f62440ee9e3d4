/*
 * Lists nearby stations for a location that arrives as the Longitude and Latitude intent extras.
 * onCreate posts the saved token and the two coordinates, and each element of the answer's data
 * array becomes one inflated row. Tapping a row returns RESULT_OK with that station's id, name,
 * area and its own points and points2, and echoes the caller's coordinates back. Back returns
 * RESULT_CANCELED.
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
 * 附近网点列表，选中后返回给用车/还车页面
 */
public class WangdianListAcitivity extends AppCompatActivity {
    LinearLayout wangdian_list;
    /**
     * Both fields start as "" but are overwritten in onCreate by getStringExtra, which gives null
     * when the caller did not supply that extra.
     */
    String Longitude = "";
    String Latitude = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wangdianlist_layout);
        Longitude = getIntent().getStringExtra("Longitude");
        Latitude = getIntent().getStringExtra("Latitude");
        wangdian_list = (LinearLayout) findViewById(R.id.wangdian_list);
        ((TextView) findViewById(R.id.daohang_title)).setText("附近网点");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        RequestParams params = new RequestParams();
        // The token sent to the server is the value stored under the preference key "user_id".
        params.put("token", SharedPrefrenceUtil.getString(this, "user_id", ""));
        // Longitude is sent as points and latitude as points2. The result intent uses the same
        // naming for the station's own position.
        params.put("points", Longitude);
        params.put("points2", Latitude);
        new AsyncHttpClient().post(this, Const.SC_HOST + Const.SC_USERCAR_INDEX, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Only code "200" fills the list. Any other code shows the server's msg. A
                    // JSONException, such as a missing field, is printed, and rows added before it
                    // stay on screen.
                    if (response.getString("code").equals("200")) {
                        JSONArray dataArray = response.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            addItem(dataArray.getJSONObject(i));
                        }
                    } else {
                        Toast.makeText(WangdianListAcitivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request only shows the shared network message; the list stays empty.
                Toast.makeText(WangdianListAcitivity.this, Const.SC_NET_TXT, Toast.LENGTH_SHORT).show();
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    void addItem(JSONObject jo) throws JSONException {
        // The row is inflated with the list as parent so its layout params apply, but it is
        // attached only at the end, after it is filled and wired.
        View item = LayoutInflater.from(this).inflate(R.layout.wangdianlist_item, wangdian_list, false);
        ((TextView) item.findViewById(R.id.wangdian_name)).setText(jo.getString("name"));
        ((TextView) item.findViewById(R.id.wangdian_area)).setText(jo.getString("area"));
        ((TextView) item.findViewById(R.id.wangdian_distance)).setText("距离" + jo.getString("distance") + "km");
        // The result is built when the row is created, so a tap returns the values read from this
        // JSON element.
        final Intent result = new Intent();
        result.putExtra("dot_id", jo.getString("id"));
        result.putExtra("name", jo.getString("name"));
        result.putExtra("area", jo.getString("area"));
        result.putExtra("Longitude", Longitude);
        result.putExtra("Latitude", Latitude);
        result.putExtra("points", jo.getString("points"));
        result.putExtra("points2", jo.getString("points2"));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult must come before finish so the caller's onActivityResult receives the
                // chosen station.
                setResult(RESULT_OK, result);
                finish();
            }
        });
        wangdian_list.addView(item);
    }

    @Override
    public void onBackPressed() {
        // Back explicitly reports a cancel, with no data, so the caller can tell it apart from a
        // selection.
        setResult(RESULT_CANCELED);
        finish();
    }
}
