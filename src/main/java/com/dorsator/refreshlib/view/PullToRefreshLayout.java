/*
 * Turns a vertical drag that starts at the top or bottom of child 0, the list, into a refresh or
 * load-more request. onInterceptTouchEvent claims the gesture once it passes the touch slop at an
 * edge. On ACTION_UP, onTouchEvent checks the threshold, leaves IDLE, shows the tip banner and
 * calls the listener. No new pull can start until refreshFinish or loadmoreFinish returns the
 * state to IDLE and hides the tip 800 ms later.
 */
package com.dorsator.refreshlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Holds one scrolling list. Pulling the list down past its top calls onRefresh, pulling it up past its
 * end calls onLoadMore. refreshFinish / loadmoreFinish end that state (0 succeeded, 1 failed, 2 no more data).
 */
public class PullToRefreshLayout extends FrameLayout {
    /**
     * Only IDLE lets a new pull start; REFRESHING and LOADING each wait for their own finish call.
     */
    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;

    private final int touchSlop;
    /**
     * Release distance in pixels: 60 dp times the screen density, so 120 px at density 2.
     */
    private final float threshold;
    private final TextView tip;
    private OnRefreshListener listener;
    private int state = IDLE;
    /**
     * Y of the last ACTION_DOWN. Both handlers measure dy from it, because after interception
     * onTouchEvent never receives a DOWN of its own.
     */
    private float downY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 60 * getResources().getDisplayMetrics().density;
        tip = new TextView(context);
        tip.setBackgroundColor(0xCC333333);
        tip.setTextColor(0xFFFFFFFF);
        tip.setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        tip.setPadding(pad, pad, pad, pad);
        tip.setVisibility(GONE);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** The list can not move further in that direction (-1 up, 1 down). */
    private boolean atEdge(int direction) {
        View list = getChildAt(0);
        // A missing child counts as being at both edges. Direction -1 asks whether the list can
        // still scroll toward its top.
        return list == null || !list.canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && state == IDLE) {
            float dy = ev.getY() - downY;
            // Example with a slop of 16: a 20 px drag down at the top returns true, and from then
            // on MOVE and UP go to onTouchEvent.
            return (dy > touchSlop && atEdge(-1)) || (dy < -touchSlop && atEdge(1));
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && state == IDLE && listener != null) {
            float dy = ev.getY() - downY;
            // With a threshold of 120 px, releasing 150 px below downY at the top starts a
            // refresh; releasing at 100 px does nothing and the gesture just ends.
            if (dy > threshold && atEdge(-1)) {
                state = REFRESHING;
                showTip("正在刷新...", Gravity.TOP);
                listener.onRefresh(this);
            } else if (dy < -threshold && atEdge(1)) {
                state = LOADING;
                showTip("正在加载...", Gravity.BOTTOM);
                listener.onLoadMore(this);
            }
        }
        return true;
    }

    public void refreshFinish(int refreshResult) {
        if (state == REFRESHING) {
            state = IDLE;
            finishTip(refreshResult == 0 ? "刷新成功" : "刷新失败");
        }
    }

    public void loadmoreFinish(int loadResult) {
        if (state == LOADING) {
            state = IDLE;
            finishTip(loadResult == 0 ? "加载成功" : loadResult == 2 ? "没有更多数据了" : "加载失败");
        }
    }

    private void showTip(String text, int gravity) {
        if (tip.getParent() == null) {
            // Added after the list, so it draws on top and the list stays child 0.
            addView(tip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        ((LayoutParams) tip.getLayoutParams()).gravity = gravity;
        tip.setText(text);
        tip.setVisibility(VISIBLE);
        // Changing gravity on the existing LayoutParams does not by itself lay the banner out
        // again, so a layout is requested.
        tip.requestLayout();
    }

    private final Runnable hideTip = new Runnable() {
        @Override
        public void run() {
            tip.setVisibility(GONE);
        }
    };

    private void finishTip(String text) {
        tip.setText(text);
        // Removing a pending hide first restarts the 800 ms delay when finish calls come close
        // together.
        removeCallbacks(hideTip);
        postDelayed(hideTip, 800);
    }

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
}
