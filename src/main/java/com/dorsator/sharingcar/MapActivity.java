/*
 * Shows target coordinates as text rows rather than on a map. onCreate sets up the list and the
 * back button, then calls showPoints with the title view. The default implementation turns the
 * points and points2 extras into one row; subclasses override showPoints and reuse addPoint.
 */
package com.dorsator.sharingcar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 目标位置（车辆或对方用户）：extras points 经度、points2 纬度。不接地图SDK，逐行显示坐标
 */
public class MapActivity extends AppCompatActivity {
    LinearLayout point_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pointlist_layout);
        point_list = (LinearLayout) findViewById(R.id.point_list);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Called last, so point_list is already set when addPoint runs.
        showPoints((TextView) findViewById(R.id.daohang_title));
    }

    void showPoints(TextView title) {
        title.setText("目标位置");
        addPoint("目标位置", getIntent().getStringExtra("points"), getIntent().getStringExtra("points2"));
    }

    /**
     * Each call inflates and appends one row; a null coordinate appears as the text null.
     */
    void addPoint(String label, String points, String points2) {
        View item = LayoutInflater.from(this).inflate(R.layout.pointlist_item, point_list, false);
        ((TextView) item.findViewById(R.id.point_name)).setText(label);
        ((TextView) item.findViewById(R.id.point_coord)).setText("经度 " + points + "，纬度 " + points2);
        point_list.addView(item);
    }
}
