/*
 * A countdown for the resend-verification-code control. On each tick it disables the TextView and
 * shows the seconds left; when the timer finishes, it restores the prompt text and makes the view
 * clickable again.
 */
package com.dorsator.sharingcar.util;

import android.os.CountDownTimer;
import android.widget.TextView;

public class TimeCount extends CountDownTimer {

    private TextView mTimeView;

    public TimeCount(long millisInFuture, long countDownInterval, TextView timeView) {
        super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        this.mTimeView = timeView;
    }
    @Override
    public void onFinish() {//计时完毕时触发
        mTimeView.setText("发送验证码");
        mTimeView.setClickable(true);
    }
    @Override
    public void onTick(long millisUntilFinished){//计时过程显示
        mTimeView.setClickable(false);
        // Integer division truncates, so 59999 ms left shows as 59s.
        mTimeView.setText("重新发送(" + millisUntilFinished / 1000+"s)");
    }
}
