/*
 * Confirm dialog built from dialog_commom, with the message set at construction. Both buttons
 * report to the OnCloseListener, but only cancel closes the dialog itself.
 */
package com.dorsator.sharingcar;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A confirm dialog: 确定 calls the listener with true and leaves dismissing to it;
 * 取消 calls it with false and dismisses.
 */
public class CommomDialog extends Dialog {
    private TextView titleTxt;

    public CommomDialog(Context context, int themeResId, String content, final OnCloseListener listener) {
        super(context, themeResId);
        setContentView(R.layout.dialog_commom);
        titleTxt = (TextView) findViewById(R.id.dialog_title);
        ((TextView) findViewById(R.id.dialog_content)).setText(content);
        findViewById(R.id.dialog_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm leaves the dialog open, so the listener must dismiss it.
                listener.onClick(CommomDialog.this, true);
            }
        });
        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CommomDialog.this, false);
                // dismiss runs after the callback, so the listener still sees the dialog showing.
                dismiss();
            }
        });
    }

    /**
     * Returns this, so the title can be chained onto construction before show().
     */
    public CommomDialog setTitle(String title) {
        titleTxt.setText(title);
        return this;
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
