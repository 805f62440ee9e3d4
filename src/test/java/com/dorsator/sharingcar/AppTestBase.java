package com.dorsator.sharingcar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Starts the stand-in server once (Const reads the two settings once), reseeds it before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(0, 0).start();
            System.setProperty("sc.host", server.host());
            System.setProperty("sc.socket", server.socket());
        }
        server.reset();
        // Robolectric gives each test its own external storage; FileProvider keeps the first test's root.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Saves the token as MainActivity does after logging in. */
    static void loginAs(String token) {
        SharedPrefrenceUtil.putString(RuntimeEnvironment.getApplication(), "user_id", token);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Runs the main looper until the condition holds (the server's answers arrive on other threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The unit the layout writes after a value. */
    static String unitAfter(Activity a, int id) {
        View v = a.findViewById(id);
        ViewGroup row = (ViewGroup) v.getParent();
        return ((TextView) row.getChildAt(row.indexOfChild(v) + 1)).getText().toString();
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A list's row, checked to span the list's width as its layout asks. */
    static View spanning(RecyclerView list, View row) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
        assertEquals("row width", list.getWidth() - list.getPaddingLeft() - list.getPaddingRight()
                - lp.leftMargin - lp.rightMargin, row.getWidth());
        return row;
    }

    /** The next screen the activity started, or null. */
    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The text a pull layout shows while and after it loads. */
    static String tip(ViewGroup refresh) {
        return refresh.getChildCount() < 2 ? "" : ((TextView) refresh.getChildAt(1)).getText().toString();
    }

    /** A finger drag of 120 dp down (or up, from the list's end) on the screen's pull layout. */
    static void pull(Activity a, boolean up) {
        ViewGroup refresh = a.findViewById(R.id.refresh_view);
        RecyclerView list = (RecyclerView) refresh.getChildAt(0);
        if (up) list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        float y0 = refresh.getHeight() / 2f, y1 = y0 + (up ? -120 : 120) * a.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, (y0 + y1) / 2, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, y1, 0));
    }

    /** A form POST to the stand-in server, as the other user of a two-user job does it. */
    static JsonObject call(String path, String... keyValues) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.host() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }
}
