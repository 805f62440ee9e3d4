/*
 * Fills the list from the pointList extra. Each entry is a JSON object whose infotext, points and
 * points2 become one row; type "1" selects the 车辆位置 title and any other value selects 网点位置.
 */
package com.dorsator.sharingcar;

import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多个点的位置：extra pointList 为 {points, points2, infotext} 的JSON文本列表，type 0网点 1我的车辆
 */
public class AmapActivity extends MapActivity {

    @Override
    void showPoints(TextView title) {
        title.setText("1".equals(getIntent().getStringExtra("type")) ? "车辆位置" : "网点位置");
        ArrayList<String> pointList = getIntent().getStringArrayListExtra("pointList");
        // A malformed entry ends the loop, and rows added before it stay shown.
        try {
            for (String point : pointList) {
                JSONObject jo = new JSONObject(point);
                addPoint(jo.getString("infotext"), jo.getString("points"), jo.getString("points2"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
