/*
 * Drives the renting screens under Robolectric against the stub server, whose `server.db` records
 * are set up over HTTP with `call` and checked after each step. Static helpers fake a GPS fix, lay
 * out RecyclerViews so their rows get bound, rent a car over HTTP and open the in-use screen once
 * its order info shows; CarRulesTest reuses `locate`, `count`, `row`, `rent`, `inUse`, `idle`,
 * `click` and the LNG/LAT fix. The tests walk through finding a car, renting at a station, and the
 * in-use screen from polling to the return. Server answers arrive asynchronously, so most checks
 * go through `waitFor` or an idle of the main looper.
 */
package com.dorsator.sharingcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dorsator.sharingcar.receiver.PollingBroadcastReceiver;
import com.dorsator.sharingcar.service.PollingService;
import com.dorsator.sharingcar.util.Const;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

/** Renting: find a car, rent it at a station, the car in use. */
public class RentJobsTest extends AppTestBase {
    /**
     * findCar expects the station shown at this fix to be 翠湖网点. Because user 3's face-to-face
     * offer is posted at this same point, the face tab shows the distance as 距离约0.0km.
     */
    static final double LNG = 102.7062, LAT = 25.0451; // at 翠湖网点

    /** A GPS fix the location stand-in reads (LocationManager's last known location, with the permission). */
    static void locate(double lng, double lat) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the fix is set, and the fix's time is
        // stamped with the current clock.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lng);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /**
     * Measuring and laying out at an exact 1080x5000 px lets the RecyclerView bind its visible
     * rows. Without a layout pass, `findViewHolderForAdapterPosition` finds no holder, and rows
     * below 5000 px stay unbound.
     */
    static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        return rv;
    }

    /**
     * A list that is not VISIBLE gives -1 rather than its adapter count. Conditions such as `count
     * == 4` or `count > 0` therefore keep waiting while the list is hidden.
     */
    static int count(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE ? list(a, id).getAdapter().getItemCount() : -1;
    }

    /**
     * The row must fall inside the laid-out 5000 px. Otherwise no holder is bound and the
     * `.itemView` access throws. The item view is passed through the base class's `spanning`
     * before it is returned.
     */
    static View row(Activity a, int id, int pos) {
        RecyclerView list = list(a, id);
        return spanning(list, list.findViewHolderForAdapterPosition(pos).itemView);
    }

    /**
     * The child found by `viewId` must be a TextView, or the cast throws.
     */
    static String rowText(Activity a, int id, int pos, int viewId) {
        return ((TextView) row(a, id, pos).findViewById(viewId)).getText().toString();
    }

    /** Rents the car for the user the way /usecar/step2 does; answers the order id. */
    static String rent(String token, String carId) throws Exception {
        // price3 is sent as "0". The order id is read from `data.order_id`, so an answer without a
        // `data` object fails here rather than in the calling test.
        return call("/usecar/step2", "token", token, "car_id", carId, "price3", "0")
                .getAsJsonObject("data").get("order_id").getAsString();
    }

    /** The in-use screen for the order, on a phone with Bluetooth LE (the screen needs it), once its info shows. */
    static YongcheDetailAcitivty inUse(String order) {
        Application app = RuntimeEnvironment.getApplication();
        // The Bluetooth LE feature is switched on before the screen is built, so the screen sees
        // it from its first lifecycle call.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN); // granted at install
        YongcheDetailAcitivty a = open(YongcheDetailAcitivty.class, new Intent(app, YongcheDetailAcitivty.class).putExtra("order_id", order));
        // A non-empty plate text is taken as the sign that the order's info has loaded.
        waitFor("order info", () -> !text(a, R.id.car_num).isEmpty());
        return a;
    }

    static void idle() {
        // Runs the main-looper tasks that are due now without moving the clock. CarRulesTest uses
        // `idleFor` when it needs delayed work to run.
        shadowOf(Looper.getMainLooper()).idle();
    }



    /** Push sockets open at the stand-in server. */
    static int sockets() {
        // The private `sockets` map is read by reflection, and its size counts the sockets open
        // right now. carInUse relies on this count dropping back once a socket closes. A failed
        // lookup becomes an AssertionError, so callers need no checked exception.
        try {
            Field f = StubServer.class.getDeclaredField("sockets");
            f.setAccessible(true);
            return ((Map<?, ?>) f.get(server)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void findCar() throws Exception {
        loginAs("token1");
        locate(LNG, LAT);
        YongcheActivity y = open(YongcheActivity.class);
        // The wait needs exactly the four cars of the station at LNG/LAT.
        waitFor("station cars", () -> count(y, R.id.keyong_list) == 4);
        assertEquals("翠湖网点", text(y, R.id.wangdian_didian));
        assertEquals("五华区翠湖南路12号", text(y, R.id.wangdian_weizhi));
        assertEquals("云A·D1001", rowText(y, R.id.keyong_list, 0, R.id.car_num));
        assertEquals("约150.0km", rowText(y, R.id.keyong_list, 0, R.id.car_jjuli));

        // pick another station from the nearby list
        click(y, R.id.tuijian);
        // `tuijian` starts the station list for a result, and the intent it sends carries the
        // longitude as a string.
        Intent pick = shadowOf(y).getNextStartedActivityForResult().intent;
        assertEquals(String.valueOf(LNG), pick.getStringExtra("Longitude"));
        WangdianListAcitivity w = open(WangdianListAcitivity.class, pick);
        LinearLayout dots = w.findViewById(R.id.wangdian_list);
        waitFor("stations", () -> dots.getChildCount() == 3);
        assertEquals("翠湖网点", ((TextView) dots.getChildAt(0).findViewById(R.id.wangdian_name)).getText().toString());
        View nanping = dots.getChildAt(1);
        assertEquals("南屏街网点", ((TextView) nanping.findViewById(R.id.wangdian_name)).getText().toString());
        nanping.performClick();
        assertTrue(w.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        // Robolectric does not hand results between separately built activities. The picker's
        // result intent is therefore fed back to `y` under the original request intent.
        shadowOf(y).receiveResult(pick, Activity.RESULT_OK, shadowOf(w).getResultIntent());
        // Checking the first plate as well as the count makes sure the rows belong to 南屏街网点 and
        // not to some other two-car list.
        waitFor("the station's cars", () -> count(y, R.id.keyong_list) == 2
                && rowText(y, R.id.keyong_list, 0, R.id.car_num).equals("云A·D1003"));
        assertEquals("南屏街网点", text(y, R.id.wangdian_didian));
        assertEquals("云A·F2001", rowText(y, R.id.keyong_list, 1, R.id.car_num));

        // user 3 offers car 1 face to face; the face tab lists it
        String order = rent("token3", "1");
        // User 3 rents car 1 and offers it at exactly LNG/LAT, which is why the offer shows a
        // distance of 0.0 km.
        assertEquals("200", call("/facetouse/back", "token", "token3", "order_id", order,
                "points", String.valueOf(LNG), "points2", String.valueOf(LAT)).get("code").getAsString());
        click(y, R.id.miandui_quche);
        waitFor("face cars", () -> count(y, R.id.mianduimian_list) == 1);
        assertEquals("云A·D1001", rowText(y, R.id.mianduimian_list, 0, R.id.car_num));
        assertEquals("申请用车", rowText(y, R.id.mianduimian_list, 0, R.id.yongche));
        assertEquals("距离约0.0km", rowText(y, R.id.mianduimian_list, 0, R.id.car_jjuli));

        // pulling the face list while offline ends the refresh and the load as failed; the load asks page 1 again
        ViewGroup face = y.findViewById(R.id.refresh_view);
        // The face car list endpoint is put in `server.broken` with an empty answer. The refresh
        // (`pull(y, false)`) and the load more (`pull(y, true)`) after it both fail.
        server.broken.put(Const.SC_FACETOUSER_CARLIST, "");
        pull(y, false);
        waitFor("refresh failed", () -> tip(face).equals("刷新失败"));
        pull(y, true);
        waitFor("load failed", () -> tip(face).equals("加载失败"));
        // The failed load does not advance the page, so the next load asks for page 1 again.
        assertEquals(1, y.page);
    }

    @Test
    public void rentAtStation() throws Exception {
        loginAs("token1");
        locate(LNG, LAT);
        Application app = RuntimeEnvironment.getApplication();
        // These extras are the ones YongcheActivity passes when a station car is tapped: index 1,
        // car_id "1" and user_id "0".
        Intent i = new Intent(app, CheliangXiangqingActivity.class).putExtra("index", 1)
                .putExtra("car_id", "1").putExtra("user_id", "0");
        CheliangXiangqingActivity c = open(CheliangXiangqingActivity.class, i);
        waitFor("step1", () -> text(c, R.id.car_num).equals("云A·D1001"));
        assertEquals("宝骏E100 自动档 (2座)", text(c, R.id.car_type));
        assertEquals("1.50", text(c, R.id.car_price_g));
        assertEquals("0.30", text(c, R.id.car_price_f));
        assertEquals("元/公里 + |元/分钟", unitAfter(c, R.id.car_price_g) + "|" + unitAfter(c, R.id.car_price_f));
        assertEquals("10.00", text(c, R.id.car_mianpei));
        ((CompoundButton) c.findViewById(R.id.img_mianpei)).setChecked(true);
        assertEquals("15.00", text(c, R.id.car_weiyue));
        click(c, R.id.confirm);
        waitFor("step2", () -> c.isFinishing());
        Intent next = started(c);
        assertEquals(YongcheDetailAcitivty.class.getName(), next.getComponent().getClassName());
        JsonObject o = server.db.find("orders", "id", next.getStringExtra("order_id"));
        assertEquals("1", o.get("user_id").getAsString());
        assertEquals("inuse", o.get("status").getAsString());
        assertEquals(10, o.get("safe_price").getAsDouble(), 0);
        // Renting moves both the order and car 1 to "inuse".
        assertEquals("inuse", server.db.find("cars", "id", "1").get("state").getAsString());

        // a screen left before its fix arrives does not act on the fix
        CheliangXiangqingActivity left = Robolectric.buildActivity(CheliangXiangqingActivity.class, i).create().destroy().get();
        Thread.sleep(500);
        idle();
        assertEquals("", left.Longitude);
    }

    @Test
    public void carInUse() throws Exception {
        loginAs("token1");
        Application app = RuntimeEnvironment.getApplication();
        // With Bluetooth off, the screen asks for it to be enabled, and door commands go through
        // the server.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // doors go through the server
        YongcheDetailAcitivty a = inUse(rent("token1", "1"));
        // Opening the in-use screen starts PollingService first.
        assertEquals(PollingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the screen asks to turn Bluetooth on; the user declines
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("已拒绝使用蓝牙", toast());
        assertEquals("云A·D1001", text(a, R.id.car_num));
        assertEquals("约92%", text(a, R.id.car_pow));
        assertEquals("约150.0km", text(a, R.id.car_licheng));

        // the 60 s poll reloads the order
        server.db.find("cars", "id", "1").addProperty("battery", 50);
        // Sending the receiver's action by hand stands for one poll tick. The battery changed to
        // 50 must then show as 约50%.
        app.sendBroadcast(new Intent(PollingBroadcastReceiver.ACTION_UPDATE_MESSAGE_ITEM));
        waitFor("reload", () -> text(a, R.id.car_pow).equals("约50%"));
        // a stopped poll ends its thread
        ServiceController<PollingService> poll = Robolectric.buildService(PollingService.class).create();
        // The poll thread is taken by reflection from a separately built service, then joined for
        // up to 2 s after `destroy`.
        Field thread = PollingService.class.getDeclaredField("mPollingThread");
        thread.setAccessible(true);
        Thread t = (Thread) thread.get(poll.get());
        poll.destroy();
        t.join(2000);
        assertFalse("poll thread ended", t.isAlive());

        click(a, R.id.xunche);
        waitFor("find car", () -> "寻车成功".equals(toast()));
        click(a, R.id.car_xunche);
        Intent map = started(a);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        MapActivity m = open(MapActivity.class, map);
        assertEquals("经度 102.7062，纬度 25.0451", text(m, R.id.point_coord));

        // The cancel dialog quotes a 5.00 fee. User 1's balance goes from 200 to 195,
        // `cancel_today` becomes 1 and car 1 is idle again.
        click(a, R.id.quxiao);
        waitFor("cancel fee", () -> ShadowDialog.getLatestDialog() instanceof CommomDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("取消订单将扣除金额5.00元，是否确定取消该订单？", ((TextView) d.findViewById(R.id.dialog_content)).getText().toString());
        d.findViewById(R.id.dialog_submit).performClick();
        waitFor("cancelled", () -> "订单取消成功".equals(toast()));
        assertEquals(Main3Activity.class.getName(), started(a).getComponent().getClassName());
        JsonObject u = server.db.find("users", "id", "1");
        assertEquals(195, u.get("balance").getAsDouble(), 0);
        assertEquals(1, u.get("cancel_today").getAsInt());
        assertEquals("idle", server.db.find("cars", "id", "1").get("state").getAsString());

        // a new rental: open and lock the doors through the server; once opened it can't be cancelled
        String order = rent("token1", "2");
        YongcheDetailAcitivty b = inUse(order);
        JsonObject car = server.db.find("cars", "id", "2");
        click(b, R.id.kaisuo);
        // The wait needs both the toast and `car_status` "1". The later refusal to cancel depends
        // on the door having been opened.
        waitFor("opened", () -> "开锁成功".equals(toast()) && "1".equals(b.car_status));
        assertEquals("1", car.get("door").getAsString());
        click(b, R.id.guansuo);
        waitFor("locked", () -> "关锁成功".equals(toast()));
        assertEquals("0", car.get("door").getAsString());
        click(b, R.id.quxiao);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("对不起，你已开门取车，不能取消订单", ((TextView) refused.findViewById(R.id.dialog_content)).getText().toString());
        // After the refusal the order keeps the status "inuse".
        assertEquals("inuse", server.db.find("orders", "id", order).get("status").getAsString());

        // returning from the in-use screen where the geocoder finds no address (here it has none): the station
        // shows, the car is offered face to face, user 3 applies and is agreed to, the hand-over screen shows them
        shadowOf(b).getNextStartedActivityForResult(); // b's Bluetooth request
        // The return screen needs a fix to find its station.
        locate(LNG, LAT);
        click(b, R.id.huanche);
        // The return screen is built from the intent `b` started, and its controller is kept so it
        // can be torn down at the end.
        ActivityController<HuancheActivity> back = Robolectric.buildActivity(HuancheActivity.class, started(b)).setup();
        HuancheActivity h = back.get();
        waitFor("station", () -> !text(h, R.id.didian_text).isEmpty());
        click(h, R.id.mianduimian_btn);
        waitFor("offer button", () -> h.findViewById(R.id.huanche_confirm).isShown());
        click(h, R.id.huanche_confirm);
        waitFor("offered", () -> h.findViewById(R.id.huanche_cancel).isShown());
        // The face_car_id of user 1's new offer is read from /facecommon/index so that user 3 can
        // apply to it over HTTP.
        String fid = call("/facecommon/index", "token", "token1").getAsJsonObject("data").get("face_car_id").getAsString();
        call("/facetouse/applycar", "token", "token3", "face_car_id", fid, "points", "102.71", "points2", "25.042");
        // The tabs are switched to stations and back to face-to-face before the test waits for the
        // applicant's row.
        click(h, R.id.wangdian_btn);
        click(h, R.id.mianduimian_btn);
        waitFor("applicant", () -> count(h, R.id.huanche_list) == 1);
        row(h, R.id.huanche_list, 0).findViewById(R.id.keyong_tongyi).performClick();
        waitFor("agreed", h::isFinishing);
        // The hand-over screen is built from the intent the return screen started on agreeing.
        ActivityController<JiecheActivity> over = Robolectric.buildActivity(JiecheActivity.class, started(h)).setup();
        JiecheActivity j = over.get();
        waitFor("applicant shown", () -> text(j, R.id.yonghu_name_text).equals("李四"));
        Thread.sleep(300);
        idle(); // the address lookup has answered
        assertEquals("", text(j, R.id.yonghu_dizhi));

        // leaving the in-use screen closes its push socket
        int open = sockets();
        ActivityController<YongcheDetailAcitivty> gone = Robolectric.buildActivity(YongcheDetailAcitivty.class,
                new Intent(app, YongcheDetailAcitivty.class).putExtra("order_id", order)).setup();
        waitFor("socket opened", () -> sockets() == open + 1);
        gone.pause().stop().destroy();
        waitFor("socket closed", () -> sockets() == open);
        back.pause().stop().destroy(); // user 1's pushes of later tests reach no leftover screen
        over.pause().stop().destroy();
    }
}
