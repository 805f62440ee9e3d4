/*
 * Reuses MapActivity's list page to show one return-outlet row from the points and points2 extras,
 * titled 还车网点.
 */
package com.dorsator.sharingcar;

import android.widget.TextView;

/**
 * 还车网点位置：extras points 经度、points2 纬度
 */
public class MapCarActivity extends MapActivity {

    @Override
    void showPoints(TextView title) {
        title.setText("还车网点");
        addPoint("还车网点", getIntent().getStringExtra("points"), getIntent().getStringExtra("points2"));
    }
}
