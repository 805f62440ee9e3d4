/*
 * Same two-button dialog as CommomDialog but built from dialog_commom1. Neither button dismisses
 * it, so the listener is responsible for closing it in both cases.
 */
package com.dorsator.sharingcar;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A yes/no dialog: 是 calls the listener with true, 否 with false; the listener dismisses.
 */
public class CommomDialog1 extends Dialog {
    private TextView titleTxt;

    public CommomDialog1(Context context, int themeResId, String content, final OnCloseListener listener) {
        super(context, themeResId);
        setContentView(R.layout.dialog_commom1);
        titleTxt = (TextView) findViewById(R.id.dialog_title);
        ((TextView) findViewById(R.id.dialog_content)).setText(content);
        findViewById(R.id.dialog_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CommomDialog1.this, true);
            }
        });
        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no dismiss here, so if the listener ignores false the dialog stays
                // open.
                listener.onClick(CommomDialog1.this, false);
            }
        });
    }

    /**
     * titleTxt is looked up in the constructor, so setTitle works at any time after construction;
     * it returns this for chaining.
     */
    public CommomDialog1 setTitle(String title) {
        titleTxt.setText(title);
        return this;
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
