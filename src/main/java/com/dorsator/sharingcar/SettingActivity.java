/*
 * Settings page with one entry. It opens GuideActivity with the uid received from the intent, the
 * title 操作指南 and jumpType setting, then finishes. Leaving by either back control opens
 * GerenActivity instead.
 */
package com.dorsator.sharingcar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * 设置页面
 */
public class SettingActivity extends AppCompatActivity {
    String uid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        // Stays null if the starting intent has no uid, and is forwarded unchanged.
        uid = getIntent().getStringExtra("uid");
        findViewById(R.id.guide_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SettingActivity.this, GuideActivity.class);
                i.putExtra("uid", uid);
                i.putExtra("title", "操作指南");
                i.putExtra("jumpType", "setting");
                startActivity(i);
                finish();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Starting GerenActivity explicitly and then finishing means back always shows that page,
        // whatever started this one.
        startActivity(new Intent(this, GerenActivity.class));
        finish();
    }
}
