/*
 * Shows income details in three tabs (today, recent month, all) that share one content container.
 * onCreate wires each tab to showTab with its index as a string, then shows tab "0". showTab
 * restyles the tabs, swaps in a new TotaldetailFrag, and waits for a global layout pass before
 * asking that fragment to load its list. Both the back button and the system back open
 * MycarActivity and finish this screen.
 */
package com.dorsator.sharingcar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * 收益明细：今日收入、近一月收入、总收入
 */
public class TotaldetailActivity extends AppCompatActivity {
    /**
     * The order matters: the index of each view is the tab id ("0", "1", "2") passed to the
     * fragment and compared in showTab.
     */
    TextView[] tabs;
    View content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.totaldetail_layout);
        content = findViewById(R.id.totaldetail_content);
        tabs = new TextView[]{(TextView) findViewById(R.id.tab_day), (TextView) findViewById(R.id.tab_month), (TextView) findViewById(R.id.tab_all)};
        for (int i = 0; i < tabs.length; i++) {
            // A final copy is made for each pass, so each listener keeps its own id instead of
            // reading the loop counter.
            final String id = i + "";
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(id);
                }
            });
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        showTab("0");
    }

    /**
     * 每个标签一个新的TotaldetailFrag；列表（和月份选择头）布局完成后再加载数据
     */
    void showTab(final String id) {
        for (int i = 0; i < tabs.length; i++) {
            // The tab whose index text equals id gets the bottom-border background and dark text;
            // the others get white and grey.
            boolean selected = id.equals(i + "");
            if (selected) {
                tabs[i].setBackgroundResource(R.drawable.textview_bottom_border);
            } else {
                tabs[i].setBackgroundColor(Color.parseColor("#ffffff"));
            }
            tabs[i].setTextColor(Color.parseColor(selected ? "#3D3D3D" : "#BFBFBF"));
        }
        final TotaldetailFrag frag = new TotaldetailFrag();
        frag.setTotaldetailId(id);
        // replace drops the previous tab's fragment. The commit runs later, so the new fragment
        // has no view yet, which is why loading waits for a layout pass.
        getSupportFragmentManager().beginTransaction().replace(R.id.totaldetail_content, frag).commit();
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // If the user leaves this tab before the fragment's view exists, the fragment is
                // being removed or is detached. The listener is dropped without loading, so a
                // discarded fragment never fetches data.
                if (frag.isRemoving() || frag.isDetached()) {
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else if (frag.getView() != null) {
                    content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    frag.setListData(id);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always goes to MycarActivity as a new start rather than simply closing this screen.
        startActivity(new Intent(this, MycarActivity.class));
        finish();
    }
}
