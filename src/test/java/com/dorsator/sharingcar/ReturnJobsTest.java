/*
 * Drives the return, face-to-face hand-over and take-over screens under Robolectric against the
 * stub server, with Geocoder replaced by GeoShadow so addresses are predictable. Server state is
 * prepared over HTTP (rent, offer, apply, selectuser) and checked in `server.db`. Screens are
 * built through `show` or `next`, which record each controller so `closeScreens` tears it down
 * after every test. Before pushes are sent, `sockets` takes StubServer's private counter and
 * `waitBound` waits until a newer socket is bound to the user, so the push reaches the screen
 * under test. Dialog answers, scanner results and list rows go through helpers that idle the main
 * looper or wait.
 */
package com.dorsator.sharingcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.dorsator.sharingcar.util.Const;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubserver.Api;
import stubserver.StubServer;

/** Returning a car at a station, handing a car over face to face and taking one over. */
@Config(shadows = ReturnJobsTest.GeoShadow.class)
public class ReturnJobsTest extends AppTestBase {
    /**
     * The returner's fix and the applicant's point are the two ends that `km` measures between.
     * handOverFaceToFace also checks that the offer records R_LNG as its `points`.
     */
    static final double R_LNG = 102.7070, R_LAT = 25.0440;   // the returner's fix
    static final double A_LNG = 102.7100, A_LAT = 25.0420;   // the applicant's point
    /**
     * CHECK and DAMAGED must match the dialog texts exactly, since `answer` waits for an equal
     * string and otherwise times out.
     */
    static final String CHECK = "扫码确认接车前请认真检查汽车外观与内室是否有损坏情况，如果有损坏情况，且损坏严重，请及时反馈并拒绝用车。";
    static final String DAMAGED = "请仔细检查车身有无碰撞或摩擦？内室是否有损坏？";

    /** Reverse geocoding answers "<province city district>lat,lon"; the screens cut the first 9 characters. */
    @Implements(Geocoder.class)
    public static class GeoShadow {
        /**
         * Always returns one address, whatever `max` is. Its line is the 9-character
         * province/city/district prefix followed by "lat,lon" to 4 decimals, formatted with
         * Locale.ROOT so the decimal point stays a dot. For A_LAT and A_LNG, the screens are left
         * with "25.0420,102.7100".
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, "云南省昆明市五华区" + String.format(Locale.ROOT, "%.4f,%.4f", lat, lon));
            a.setLocality("昆明市");
            return List.of(a);
        }
    }

    /**
     * Holds the controller of every screen opened through `show`, in the order they were opened,
     * for teardown after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Each recorded screen is paused, stopped and destroyed. A RuntimeException is swallowed
     * because a test may already have destroyed a screen itself, as refuseDamagedCarWithReport
     * does with its last one.
     */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and torn down
            }
        }
    }

    // Return at a station: state shows, the door is locked, a failed scan is told, the station QR returns the
    // car there, the bill is paid from the balance and the trips open.
    @Test
    public void returnAtStationAndPay() throws Exception {
        // The door is opened over HTTP and `fire` is set to "1" before the screen loads. The
        // screen must therefore first show `wrong` for both, and `guansuo` must turn the door
        // state to `true_ok` and the car's door to "0".
        String order = rent();
        call("/msg/door", "token", "token1", "order_id", order, "type", "1");
        loginAs("token1");
        // This fix makes the return screen show the 南屏街网点 station.
        locate(102.7150, 25.0390);
        server.db.find("cars", "id", "1").addProperty("fire", "1");
        HuancheActivity h = show(HuancheActivity.class, huanche(order));
        waitFor("station", () -> text(h, R.id.didian_text).equals("南屏街网点"));
        assertEquals("五华区南屏街88号", text(h, R.id.weizhi_text));
        assertEquals(R.drawable.wrong, image(h, R.id.xihuo_state));
        assertEquals(R.drawable.true_ok, image(h, R.id.chechuang_state));
        assertEquals(R.drawable.wrong, image(h, R.id.mensuo_state));
        click(h, R.id.guansuo);
        waitFor("locked", () -> image(h, R.id.mensuo_state) == R.drawable.true_ok);
        assertEquals("0", server.db.find("cars", "id", "1").get("door").getAsString());

        scan(h, R.id.huanche, "LSC0E10000"); // shorter than a station's code
        assertEquals("扫描二维码失败", toast());
        // A null result is delivered as result_type 2 and is told the same way as the code that is
        // too short.
        scan(h, R.id.huanche, null);
        assertEquals("扫描二维码失败", toast());
        // The car's client_id followed by "2" returns the car at that station, which is why its
        // dot_id becomes "2".
        scan(h, R.id.huanche, "LSC0E100000000001" + "2");
        waitFor("returned", h::isFinishing);
        assertEquals("还车成功", toast());
        JsonObject o = server.db.find("orders", "id", order), car = server.db.find("cars", "id", "1");
        assertEquals("unpaid", o.get("status").getAsString());
        assertEquals("2", car.get("dot_id").getAsString());
        assertEquals("idle", car.get("state").getAsString());

        JiesuanAcrtivity j = next(JiesuanAcrtivity.class);
        assertEquals(order, j.getIntent().getStringExtra("order_id"));
        // The bill is formatted with `Api.money` so it compares equal to the screen's text.
        String fee = Api.money(o.get("total_fee").getAsDouble());
        waitFor("bill", () -> text(j, R.id.orderdetail_jifei_heji).equals(fee));
        assertTrue(o.get("total_fee").getAsDouble() > 0);
        // The shown mileage is the distance times 10, rounded, then divided by 100. For a distance
        // of 15.37 this gives round(153.7) = 154, shown as "1.54".
        assertEquals(String.valueOf(Math.round(o.get("distance").getAsDouble() * 10) / 100.0F), text(j, R.id.orderdetail_licheng));
        click(j, R.id.confirm);
        // The payment dialog quotes the same formatted fee, and confirming it pays from user 1's
        // balance, which starts at 200.
        answer("支付金额￥" + fee + "元", true);
        waitFor("paid", j::isFinishing);
        assertEquals("支付成功", toast());
        assertEquals("paid", o.get("status").getAsString());
        assertEquals(200 - o.get("total_fee").getAsDouble(), balance("1"), 0.001);
        Intent trips = started(j);
        assertEquals(OrderListActivity.class.getName(), trips.getComponent().getClassName());
        assertEquals("1", trips.getStringExtra("type"));
    }

    // Hand over face to face: the car is offered, an applicant (HTTP) shows up through the push, is chosen, the
    // hand-over screen shows them with the QR, and their taking over (HTTP) opens the returner's order to pay.
    @Test
    public void handOverFaceToFace() throws Exception {
        String order = rent();
        loginAs("token1");
        locate(R_LNG, R_LAT);
        // The counter is taken before the screen opens, so only a socket the screen opens
        // afterwards passes `waitBound`. The applicant's push is sent only after that.
        int s0 = sockets();
        HuancheActivity h = show(HuancheActivity.class, huanche(order));
        waitFor("station", () -> !text(h, R.id.didian_text).isEmpty());
        waitBound("1", s0);
        click(h, R.id.mianduimian_btn);
        waitFor("offer button", () -> visible(h, R.id.huanche_confirm));
        click(h, R.id.huanche_confirm);
        waitFor("offered", () -> visible(h, R.id.huanche_cancel));
        JsonObject offer = server.db.find("faces", "order_id", order);
        assertEquals("face", server.db.find("cars", "id", "1").get("state").getAsString());
        // The offer is stored at the screen's own fix, the returner's point.
        assertEquals(R_LNG, offer.get("points").getAsDouble(), 1e-9);
        String fid = offer.get("id").getAsString();

        JsonObject list = call("/facetouse/carlist", "token", "token3", "points", "" + A_LNG, "points2", "" + A_LAT);
        assertEquals(fid, list.getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsString());
        apply(fid);
        RecyclerView rv = h.findViewById(R.id.huanche_list);
        waitFor("applicant listed", () -> rv.getAdapter().getItemCount() == 1);
        assertTrue(rv.isShown());
        View row = row(rv, 0);
        TextView where = row.findViewById(R.id.keyong_dizhi);
        // The address comes from GeoShadow for the applicant's point: latitude first, after the
        // prefix is cut.
        waitFor("applicant address", () -> where.getText().toString().equals("25.0420,102.7100"));
        assertEquals(km(R_LNG, R_LAT), ((TextView) row.findViewById(R.id.keyong_juli)).getText().toString());
        row.findViewById(R.id.keyong_tongyi).performClick();
        waitFor("agreed", h::isFinishing);
        assertEquals("agreed", offer.get("status").getAsString());

        // The counter is taken again before the hand-over screen opens, so its own binding is
        // awaited before the taking-over push.
        int s1 = sockets();
        JiecheActivity j = next(JiecheActivity.class);
        assertEquals("3", j.getIntent().getStringExtra("face_user_id"));
        waitFor("applicant shown", () -> text(j, R.id.yonghu_name_text).equals("李四"));
        assertEquals(km(R_LNG, R_LAT), text(j, R.id.yonghu_juli));
        waitFor("applicant address", () -> text(j, R.id.yonghu_dizhi).equals("25.0420,102.7100"));
        waitFor("QR image", () -> ((ImageView) j.findViewById(R.id.yonghu_orcode)).getDrawable() != null);
        waitBound("1", s1);

        // User 3 finishes the hand-over over HTTP. The push makes the returner's screen finish and
        // open the old order, still unpaid, for payment.
        JsonObject done = call("/facecommon/finishface", "token", "token3", "face_car_id", fid, "face_user_id", "3");
        assertEquals("200", done.get("code").getAsString());
        waitFor("finished push", j::isFinishing);
        Intent pay = started(j);
        assertEquals(OrderDetailActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(order, pay.getStringExtra("order_id"));
        assertEquals("unpaid", server.db.find("orders", "id", order).get("status").getAsString());
        JsonObject taken = server.db.find("orders", "id", done.getAsJsonObject("data").get("new_order_id").getAsString());
        assertEquals("3", taken.get("user_id").getAsString());
        assertEquals("1", taken.get("car_id").getAsString());

        // a hand-over screen left before its fix arrives does not act on the fix
        JiecheActivity left = Robolectric.buildActivity(JiecheActivity.class, j.getIntent()).create().destroy().get();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", left.Longitude);
        // an order answer without its fields closes the spinner
        server.broken.put(Const.SC_FACECOMMON_FACEORDERINFO, "{\"code\":\"200\",\"data\":{}}");
        show(JiecheActivity.class, j.getIntent());
        waitFor("spinner closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    // Take over face to face: apply from the face tab, the agree push opens the car, a failed scan is told, the
    // returner's QR gives the new order.
    @Test
    public void takeOverFaceToFace() throws Exception {
        String fid = offer();
        loginAs("token3");
        // The user status from /usecar/judgeuserstatus is stored as `dcState`, which decides what
        // a tap on a car in YongcheActivity does.
        SharedPrefrenceUtil.putString(app(), "dcState",
                call("/usecar/judgeuserstatus", "token", "token3").get("data").getAsString());
        locate(A_LNG, A_LAT);
        int s0 = sockets();
        YongcheActivity y = show(YongcheActivity.class, new Intent(app(), YongcheActivity.class));
        waitFor("located", () -> !text(y, R.id.wangdian_didian).isEmpty());
        waitBound("3", s0);
        click(y, R.id.miandui_quche);
        RecyclerView rv = y.findViewById(R.id.mianduimian_list);
        waitFor("face cars", () -> rv.getAdapter().getItemCount() == 1);
        assertEquals("申请用车", ((TextView) row(rv, 0).findViewById(R.id.yongche)).getText().toString());
        row(rv, 0).performClick();
        // Tapping the face car's row applies for it, and the row then offers 取消申请.
        answer("你正向对方申请用车，请耐心等待对方确认", true);
        waitFor("applying", () -> ((TextView) row(rv, 0).findViewById(R.id.yongche)).getText().toString().equals("取消申请"));
        JsonObject users = call("/facetouse/applyuserlist", "token", "token1");
        assertEquals("3", users.getAsJsonObject("data").getAsJsonArray("apply_list").get(0).getAsJsonObject()
                .get("face_user_id").getAsString());

        // The returner agrees over HTTP. The push brings up the confirm dialog on the applicant's
        // screen, and confirming opens the car screen with index 0.
        call("/facetouse/selectuser", "token", "token1", "face_user_id", "3", "type", "agree");
        answer("对方同意了你的请求，是否确认用车？", true);
        CheliangXiangqingActivity c = next(CheliangXiangqingActivity.class);
        assertEquals(0, c.getIntent().getIntExtra("index", -1));
        waitFor("car shown", () -> text(c, R.id.lianxi_name).equals("张三"));
        assertEquals("云A·D1001", text(c, R.id.car_num));

        // This QR names token2 instead of the applicant. It is refused, and the spinner is no
        // longer showing afterwards.
        scanAfterCheck(c, "{\"token\":\"token2\",\"face_car_id\":\"" + fid + "\",\"face_user_id\":\"3\"}");
        assertEquals("解析二维码失败", toast()); // made out to another user: refused, the screen is free again
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        scanAfterCheck(c, null);
        assertEquals("解析二维码失败", toast());
        // The real QR is decoded from the image the server serves for this hand-over, then fed to
        // the scanner result.
        String qr = readQr(call("/facecommon/faceorderinfo", "token", "token1", "face_car_id", fid, "face_user_id", "3")
                .getAsJsonObject("data").get("qcode_image").getAsString());
        scanAfterCheck(c, qr);
        waitFor("taken over", c::isFinishing);
        Intent use = started(c);
        assertEquals(YongcheDetailAcitivty.class.getName(), use.getComponent().getClassName());
        JsonObject o = server.db.find("orders", "id", use.getStringExtra("order_id"));
        assertEquals("3", o.get("user_id").getAsString());
        assertEquals("inuse", o.get("status").getAsString());
        // The returner's original order stays unpaid after the take-over.
        assertEquals("unpaid", server.db.find("orders", "id", orderOf(fid)).get("status").getAsString());
    }

    // Refuse the car with a damage report: a photo is taken and uploaded, the report goes to the server and the
    // returner's offer waits again. Drawn natively, as on a phone, so the photo decodes through the real codec.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refuseDamagedCarWithReport() throws Exception {
        CheliangXiangqingActivity c = agreedDetail();
        click(c, R.id.mianduimian_confirm);
        answer(CHECK, true);
        answer(DAMAGED, true);
        // The counter is taken before the feedback screen opens, so the wait below is for that
        // screen's own socket binding.
        int s0 = sockets();
        FeedbackActivity f = next(FeedbackActivity.class);
        waitBound("3", s0);
        ((EditText) f.findViewById(R.id.description)).setText("左前门有划痕");
        // The CAMERA permission is granted before `dialog_photo` is tapped.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // a cancelled capture decodes and sends nothing
        click(f, R.id.fankui_upload);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo).performClick();
        shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        click(f, R.id.fankui_upload);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(f).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // A 64x48 black JPEG is written as driver_image.jpg in external storage before the OK
        // result is delivered. With NATIVE graphics the photo decodes as it would on a phone.
        File photo = new File(Environment.getExternalStorageDirectory(), "driver_image.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(f).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        RecyclerView photos = f.findViewById(R.id.fankui_img_list);
        waitFor("photo uploaded", () -> photos.getAdapter().getItemCount() == 1);

        click(f, R.id.confirm_btn);
        waitFor("refused", f::isFinishing);
        assertEquals("已提交车辆损坏反馈，本次不用车", toast());
        assertEquals(YongcheActivity.class.getName(), started(f).getComponent().getClassName());
        // The test takes the first face record and its first apply. The refusal must carry the
        // typed description and an uploaded image path, and it puts the offer back to "wait".
        JsonObject face = server.db.list("faces").get(0).getAsJsonObject();
        JsonObject a = face.getAsJsonArray("applies").get(0).getAsJsonObject();
        assertEquals("refused", a.get("status").getAsString());
        assertEquals("左前门有划痕", a.get("description").getAsString());
        assertTrue(a.getAsJsonArray("images").get(0).getAsString().contains("/img/"));
        assertEquals("wait", face.get("status").getAsString());
        assertEquals(1, server.db.find("orders", "id", face.get("order_id").getAsString()).get("face_refused").getAsInt());

        // the finished screen's socket is closed
        screens.get(screens.size() - 1).pause().stop().destroy();
        Map<String, String> bound = (Map<String, String>) serverField("bound");
        // Bound keys are "c<n>". The wait ends once no key numbered above s0 remains bound.
        waitFor("socket closed", () -> bound.keySet().stream().noneMatch(k -> Integer.parseInt(k.substring(1)) > s0));
    }

    // Cancel after the agreement: the fee leaves the applicant's balance and the returner's offer waits again.
    @Test
    public void cancelTakeOverPaysFee() throws Exception {
        CheliangXiangqingActivity c = agreedDetail();
        // The take-over fee shown is 5.00. Cancelling takes it from user 3 (100 to 95) and leaves
        // user 1 at 200.
        assertEquals("5.00", text(c, R.id.car_weiyue));
        click(c, R.id.mianduimian_cancel);
        answer("取消订单将支付违约费用￥5.00元，是否确认取消？", true);
        waitFor("cancelled", c::isFinishing);
        assertEquals("取消成功，已扣除违约金5.00元", toast());
        assertEquals(YongcheActivity.class.getName(), started(c).getComponent().getClassName());
        assertEquals(95, balance("3"), 0.001);
        assertEquals(200, balance("1"), 0.001);
        assertEquals("wait", server.db.list("faces").get(0).getAsJsonObject().get("status").getAsString());
    }

    // Station return rules: a QR of another car is refused with the server's word and the order stays in use; a bill
    // larger than the balance is refused and stays unpaid.
    @Test
    public void stationReturnRefusesOtherCarAndShortBalance() throws Exception {
        String order = rent();
        loginAs("token1");
        locate(102.7150, 25.0390);
        HuancheActivity h = show(HuancheActivity.class, huanche(order));
        waitFor("station", () -> !text(h, R.id.didian_text).isEmpty());
        // Another car's client_id with the station digit is refused with the server's text, and
        // the order stays "inuse".
        scan(h, R.id.huanche, "LSC0E200000000002" + "1");
        waitFor("refused", () -> "二维码与所用车辆不符".equals(toast()));
        assertTrue(!h.isFinishing());
        assertEquals("inuse", server.db.find("orders", "id", order).get("status").getAsString());

        scan(h, R.id.huanche, "LSC0E100000000001" + "1");
        waitFor("returned", h::isFinishing);
        // The balance is lowered to 0.5 after the return but before paying, so the bill is larger
        // and payment is refused.
        server.db.find("users", "id", "1").addProperty("balance", 0.5);
        JiesuanAcrtivity j = next(JiesuanAcrtivity.class);
        waitFor("bill", () -> !text(j, R.id.orderdetail_jifei_heji).isEmpty());
        click(j, R.id.confirm);
        answer("支付金额￥" + text(j, R.id.orderdetail_jifei_heji) + "元", true);
        waitFor("refused", () -> "余额不足，请先充值".equals(toast()));
        assertTrue(!j.isFinishing());
        assertEquals("unpaid", server.db.find("orders", "id", order).get("status").getAsString());
        assertEquals(0.5, balance("1"), 0.001);
    }

    // Three damage refusals end the offer; the return screen then sends the returner to a station for good.
    @Test
    public void threeRefusalsSendReturnerToStation() throws Exception {
        String fid = offer();
        // Each round applies, is agreed and is refused with a damage report. After three rounds
        // car 1 is back in "inuse" rather than "face".
        for (int i = 0; i < 3; i++) {
            apply(fid);
            call("/facetouse/selectuser", "token", "token1", "face_user_id", "3", "type", "agree");
            call("/facetouse/refuseacceptcar", "token", "token3", "face_car_id", fid, "description", "划痕");
        }
        assertEquals("inuse", server.db.find("cars", "id", "1").get("state").getAsString());
        loginAs("token1");
        locate(R_LNG, R_LAT);
        HuancheActivity h = show(HuancheActivity.class,
                huanche(orderOf(fid)));
        waitFor("station", () -> !text(h, R.id.didian_text).isEmpty());
        click(h, R.id.mianduimian_btn);
        answer("您已被用户拒绝接车3次，请到附近网点进行还车。", true);
        // After the dialog, and again after a second tap, the station return layout stays visible
        // and the offer button stays hidden.
        assertTrue(visible(h, R.id.huanche_layout));
        click(h, R.id.mianduimian_btn);
        assertTrue(visible(h, R.id.huanche_layout));
        assertTrue(!visible(h, R.id.huanche_confirm));
    }

    // The fee falls on the side that cancels: the returner cancels on the hand-over screen and keeps the car.
    @Test
    public void returnerCancelsHandOverPaysFee() throws Exception {
        String fid = offer();
        apply(fid);
        call("/facetouse/selectuser", "token", "token1", "face_user_id", "3", "type", "agree");
        loginAs("token1");
        locate(R_LNG, R_LAT);
        String order = orderOf(fid);
        JiecheActivity j = show(JiecheActivity.class, new Intent(app(), JiecheActivity.class)
                .putExtra("face_car_id", fid).putExtra("face_user_id", "3").putExtra("order_id", order));
        waitFor("applicant shown", () -> text(j, R.id.yonghu_name_text).equals("李四"));
        click(j, R.id.quxiao_btn);
        waitFor("cancelled", j::isFinishing);
        assertEquals("取消成功", toast());
        assertEquals(Main3Activity.class.getName(), started(j).getComponent().getClassName());
        // The returner pays the 5.00 fee (200 to 195), while user 3 stays at 100. Both the order
        // and the car remain "inuse".
        assertEquals(195, balance("1"), 0.001);
        assertEquals(100, balance("3"), 0.001);
        assertEquals("inuse", server.db.find("orders", "id", order).get("status").getAsString());
        assertEquals("inuse", server.db.find("cars", "id", "1").get("state").getAsString());
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** User 1 rents car 1 at station 1 (over HTTP); answers the order id. */
    private static String rent() throws Exception {
        // Always token1 and car 1 with price3 "0". The order id comes from `data.order_id`.
        return call("/usecar/step2", "token", "token1", "car_id", "1", "price3", "0")
                .getAsJsonObject("data").get("order_id").getAsString();
    }

    /** User 1 rents car 1 and offers it face to face at the returner's point; answers the face_car_id. */
    private static String offer() throws Exception {
        // The offer is posted at R_LNG/R_LAT, so distances to the applicant are measured from the
        // returner's fix.
        call("/facetouse/back", "token", "token1", "order_id", rent(), "points", "" + R_LNG, "points2", "" + R_LAT);
        return call("/facecommon/index", "token", "token1").getAsJsonObject("data").get("face_car_id").getAsString();
    }

    /**
     * Looks up the face record by id; a missing record fails on `.get`.
     */
    private static String orderOf(String fid) {
        return server.db.find("faces", "id", fid).get("order_id").getAsString();
    }

    private static void apply(String fid) throws Exception {
        // Fails unless the server answers code "200".
        JsonObject r = call("/facetouse/applycar", "token", "token3", "face_car_id", fid,
                "points", "" + A_LNG, "points2", "" + A_LAT);
        assertEquals("200", r.get("code").getAsString());
    }

    /** The return screen as the in-use screen opens it. */
    private static Intent huanche(String order) {
        // client_id is car 1's identifier. A station QR must start with it for the return to be
        // accepted.
        return new Intent(app(), HuancheActivity.class).putExtra("select", 1).putExtra("order_id", order)
                .putExtra("car_id", "1").putExtra("client_id", "LSC0E100000000001");
    }

    /** Applied (HTTP) and agreed by the returner (HTTP); the car screen opened as YongcheActivity's push opens it. */
    private CheliangXiangqingActivity agreedDetail() throws Exception {
        // The HTTP part runs before the login switch, because token1 and token3 are passed
        // explicitly.
        String fid = offer();
        apply(fid);
        call("/facetouse/selectuser", "token", "token1", "face_user_id", "3", "type", "agree");
        loginAs("token3");
        locate(A_LNG, A_LAT);
        CheliangXiangqingActivity c = show(CheliangXiangqingActivity.class, new Intent(app(), CheliangXiangqingActivity.class)
                .putExtra("index", 0).putExtra("face_car_id", fid).putExtra("face_user_id", "3"));
        waitFor("car shown", () -> text(c, R.id.lianxi_name).equals("张三"));
        return c;
    }

    /**
     * Same fix as RentJobsTest's helper: both location permissions and a GPS last known location
     * stamped now.
     */
    private static void locate(double lng, double lat) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lng);
        l.setLatitude(lat);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private <T extends Activity> T show(Class<T> screen, Intent intent) {
        // `setup` takes the screen through create, start and resume to visible. The controller is
        // recorded for `closeScreens`.
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Opens the screen the app started last, checking it is the expected one. */
    private <T extends Activity> T next(Class<T> screen) {
        // Takes the next started intent off the application's queue, so each intent can be opened
        // once. It fails if nothing was started or the class differs.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return show(screen, i);
    }

    /** Taps the scan button; the scanner stand-in answers with the text, or with result_type 2 for null. */
    private static void scan(Activity a, int button, String text) {
        click(a, button);
        deliverScan(a, text);
    }

    private static void deliverScan(Activity a, String text) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), r.intent.getComponent().getClassName());
        // The scanner must have been started with request code 3. The result carries result_type 1
        // with the text, or 2 with a null result_string.
        assertEquals(3, r.requestCode);
        Intent data = new Intent().putExtra("result_type", text == null ? 2 : 1).putExtra("result_string", text);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirm hand-over: agree to check the car, answer "no damage", scan. */
    private static void scanAfterCheck(CheliangXiangqingActivity c, String text) {
        // The damage question is answered 否, meaning no damage, so the flow goes on to the scan
        // instead of the feedback screen.
        click(c, R.id.mianduimian_confirm);
        answer(CHECK, true);
        answer(DAMAGED, false);
        deliverScan(c, text);
    }

    /** Waits for the dialog with that text and taps 确定/是 (true) or 取消/否. */
    private static void answer(String content, boolean yes) {
        // Waits until the latest dialog is showing with exactly this text; a null, dismissed or
        // different dialog keeps it waiting.
        waitFor("dialog " + content, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_content);
            return t != null && t.getText().toString().equals(content);
        });
        // The looper is idled after the tap so the click's follow-up work runs before the caller
        // continues.
        ShadowDialog.getLatestDialog().findViewById(yes ? R.id.dialog_submit : R.id.dialog_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A list row, laid out. */
    private static View row(RecyclerView rv, int position) {
        // The 1080x1920 layout binds only rows that fit. A position below that gives null from
        // `findViewByPosition`.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return spanning(rv, rv.getLayoutManager().findViewByPosition(position));
    }

    private static boolean visible(Activity a, int id) {
        // Checks only the view's own visibility flag, not its parents', unlike `isShown`.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int image(Activity a, int id) {
        // Compares the resource id the shown drawable was created from. A view with no drawable
        // fails here.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static double balance(String user) {
        return server.db.find("users", "id", user).get("balance").getAsDouble();
    }

    /** "约x km" as the screens show the distance from that point to the applicant's point. */
    private static String km(double lng, double lat) {
        // Float.parseFloat drops trailing zeros from the money format. For example, "0.30" becomes
        // 0.3 and is shown as "约0.3km".
        return "约" + Float.parseFloat(Api.money(Api.km(lng, lat, A_LNG, A_LAT))) + "km";
    }

    /** Reads the QR image the server serves at that address (no scheme), as the applicant's camera would. */
    private static String readQr(String address) throws Exception {
        BufferedImage img = ImageIO.read(new URL("http://" + address));
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    /** Sockets the server has opened so far (its client ids are "c1", "c2", ...). */
    private static int sockets() {
        // Reads the counter behind the "c<n>" client ids. `waitBound` and the socket-closed wait
        // treat ids above a taken value as sockets opened later.
        return ((AtomicInteger) serverField("counter")).get();
    }

    /** Waits until a socket opened after the count `since` is bound to the user by the screen's /msg/bind. */
    @SuppressWarnings("unchecked")
    private static void waitBound(String userId, int since) {
        Map<String, String> bound = (Map<String, String>) serverField("bound");
        // Parses the number after the leading 'c' of each bound key and needs one above `since`
        // mapped to the user.
        waitFor("socket bound to user " + userId, () -> bound.entrySet().stream()
                .anyMatch(e -> e.getValue().equals(userId) && Integer.parseInt(e.getKey().substring(1)) > since));
    }

    private static Object serverField(String name) {
        try {
            // The private field is read by reflection. A failed lookup becomes an AssertionError
            // so helpers need no checked exception.
            Field f = StubServer.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(server);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
