// Stand-in for lib_zxing's CaptureActivity: the real one reads a QR code through the camera, which can't be had
// here. This screen takes the scanned text typed in and answers with the extras the callers read:
// result_type 1 and result_string, or result_type 2 when nothing was entered.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setHint("二维码内容");
        Button confirm = new Button(this);
        confirm.setText("确定");
        layout.addView(text);
        layout.addView(confirm);
        setContentView(layout);

        confirm.setOnClickListener(v -> {
            String scanned = text.getText().toString();
            Intent data = new Intent();
            if (scanned.isEmpty()) {
                data.putExtra("result_type", 2);
                data.putExtra("result_string", "");
            } else {
                data.putExtra("result_type", 1);
                data.putExtra("result_string", scanned);
            }
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
