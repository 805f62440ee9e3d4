/*
 * Drives the account screens end to end against the test server from AppTestBase. Tests type into
 * fields, tap views and wait for asynchronous answers, then check toasts, started intents, saved
 * preferences and records in server.db. The private helpers at the top read that state back:
 * preferences, issued SMS codes, and the HTML given to a WebView. Several tests put an entry for
 * an endpoint in server.broken, then check that the progress dialog closes and the failure toast
 * shows. The last two tests check rules directly: the phone pattern and the SMS signature checked
 * by the server.
 */
package com.dorsator.sharingcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.dorsator.sharingcar.util.Const;
import com.dorsator.sharingcar.util.MD5;
import com.dorsator.sharingcar.util.SharedPrefrenceUtil;
import com.google.gson.JsonObject;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The account jobs (start, SMS code, login, register, home, personal centre, settings and guide, real-name
 *  verification) through the app's screens, then the login rules they rest on. */
public class AccountJobsTest extends AppTestBase {

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String pref(String key) {
        // The default is "", so an absent key reads as "". Tests compare with "" to mean that no
        // token was saved.
        return SharedPrefrenceUtil.getString(RuntimeEnvironment.getApplication(), key, "");
    }

    private static String smsCode(String phone) {
        JsonObject codes = server.db.root.getAsJsonObject("sms_codes");
        // Returns null when there is no sms_codes object or no entry for that phone. Tests use
        // this to assert that no code was issued, or that a used code was removed.
        return codes == null || !codes.has(phone) ? null : codes.get(phone).getAsString();
    }

    /** Types the phone, taps get_send and waits for the code the server sent. */
    private static String askCode(MainActivity a, String phone) {
        type(a, R.id.phone_num, phone);
        click(a, R.id.get_send);
        // The request answers asynchronously, so the helper polls until codeStr is set. The code
        // the activity kept must equal the code stored by the server.
        waitFor("sms code", () -> !a.codeStr.isEmpty());
        assertEquals("验证码发送成功", toast());
        assertEquals(smsCode(phone), a.codeStr);
        return a.codeStr;
    }

    private static void assertStarted(Activity a, Class<?> screen) {
        Intent i = started(a);
        // The message names the expected screen when nothing was started at all, instead of
        // failing later on a null component.
        assertNotNull("nothing started, expected " + screen.getSimpleName(), i);
        assertEquals(screen.getName(), i.getComponent().getClassName());
    }

    /** The last HTML the screen's WebView was given. */
    private static String webData(Activity a) {
        ShadowWebView.LoadDataWithBaseURL l = shadowOf((WebView) a.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL();
        // Gives "" before any HTML has been loaded, so waitFor predicates using contains or equals
        // keep polling instead of throwing.
        return l == null ? "" : l.data;
    }

    // Start: the login screen shows; with a saved token openHomeIfLoggedIn() goes on to home.
    @Test
    public void startShowsLoginOrGoesHomeWithSavedToken() {
        MainActivity a = open(MainActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.register).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_btn).getVisibility());
        assertEquals("发送验证码", text(a, R.id.get_send));
        assertNull(started(a));
        assertFalse(a.isFinishing());

        // After a token is saved, a new MainActivity must skip the login form, start Main3Activity
        // and finish itself.
        loginAs("token1");
        MainActivity b = open(MainActivity.class);
        assertStarted(b, Main3Activity.class);
        assertTrue(b.isFinishing());
    }

    // Ask for an SMS code: a bad phone is refused; a good one gets a code and the 60 s countdown runs.
    @Test
    public void smsCodeRefusesBadPhoneThenCountsDown() {
        MainActivity a = open(MainActivity.class);
        // A number with the 12 prefix fails checkPhone, so the request is refused locally and no
        // code is stored.
        type(a, R.id.phone_num, "12800000001");
        click(a, R.id.get_send);
        assertEquals("请输入正确手机号", toast());
        assertNull(smsCode("12800000001"));

        askCode(a, "13800000001");
        TextView send = a.findViewById(R.id.get_send);
        // Either 59 or 60 is accepted because the first countdown tick may or may not have run
        // when the text is read.
        assertTrue(send.getText().toString(), send.getText().toString().matches("重新发送\\((59|60)s\\)"));
        assertFalse(send.isClickable());
        // idleFor moves the main looper's clock forward. After 30 s the text reads 28 to 30.
        // Another 31 s (61 in all) passes the 60 s countdown, so the button text resets and the
        // button becomes clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(send.getText().toString(), send.getText().toString().matches("重新发送\\((2[89]|30)s\\)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("发送验证码", send.getText().toString());
        assertTrue(send.isClickable());

        // offline: the progress dialog closes and the failure is told
        server.broken.put(Const.SC_SMS_NEW, "");
        // With the SMS path broken, the failure toast must show, the dialog must close and the
        // countdown must not start, so the label stays "发送验证码".
        click(a, R.id.get_send);
        waitFor("sms failure", () -> "验证码发送失败，请稍后重试！".equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("发送验证码", send.getText().toString());
    }

    // Log in: a wrong code is refused once; the sent code logs in, saves the token, opens home.
    @Test
    public void loginWithSentCode() {
        MainActivity a = open(MainActivity.class);
        String code = askCode(a, "13800000001");
        // Picks a code that surely differs from the one sent: 222222 if the sent code is 111111,
        // otherwise 111111.
        type(a, R.id.ver_num, code.equals("111111") ? "222222" : "111111");
        click(a, R.id.login_btn);
        waitFor("wrong code refused", () -> "验证码错误".equals(toast()));
        // A refused login leaves no token saved.
        assertEquals("", pref("user_id"));

        type(a, R.id.ver_num, code);
        click(a, R.id.login_btn);
        waitFor("login", a::isFinishing);
        assertEquals("登录成功", toast());
        assertEquals("token1", pref("user_id"));
        assertEquals("4000000000", pref("servicePhone"));
        assertStarted(a, Main3Activity.class);
        // A successful login consumes the code, so its entry is gone.
        assertNull("a code works once", smsCode("13800000001"));
    }

    // Register: register mode, the terms open, the box enables the button, a new phone lands at home.
    @Test
    public void registerNewPhone() {
        MainActivity a = open(MainActivity.class);
        click(a, R.id.regist_go);
        assertEquals(View.VISIBLE, a.findViewById(R.id.register).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.reg_clause).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.regist_btn).getVisibility());

        click(a, R.id.reg_text);
        Intent terms = started(a);
        assertEquals(ClauseActivity.class.getName(), terms.getComponent().getClassName());
        ClauseActivity c = open(ClauseActivity.class, terms);
        waitFor("terms", () -> webData(c).contains("用户注册协议"));

        String phone = "13900000009";
        String code = askCode(a, phone);
        type(a, R.id.ver_num, code);
        click(a, R.id.regist_btn);
        // While the terms box is unticked, register sends nothing, so no user with that phone
        // exists yet. Ticking reg_redio then lets the same tap register.
        assertNull("unticked: register does nothing", server.db.find("users", "phone", phone));
        click(a, R.id.reg_redio);
        click(a, R.id.regist_btn);
        waitFor("register", a::isFinishing);
        assertEquals("注册成功", toast());
        JsonObject u = server.db.find("users", "phone", phone);
        // A new user starts with audit_status "0", and the token saved on the device is the one
        // the server created for that user.
        assertEquals("0", u.get("audit_status").getAsString());
        assertEquals(u.get("token").getAsString(), pref("user_id"));
        assertStarted(a, Main3Activity.class);
    }

    // Home: the user status is saved for the rent screen; news open NewsActivity; the entries open.
    @Test
    public void homeSavesStatusOpensNewsAndEntries() {
        loginAs("token2");
        Main3Activity h = open(Main3Activity.class);
        LinearLayout news = h.findViewById(R.id.news_list);
        // Waits for both asynchronous loads: the status saved in preferences and exactly two news
        // rows.
        waitFor("status and news", () -> !pref("dcState").isEmpty() && news.getChildCount() == 2);
        assertEquals("need_auth", pref("dcState"));
        assertEquals("请先完成实名认证", pref("msg"));

        TextView first = (TextView) news.getChildAt(0);
        String title = first.getText().toString();
        first.performClick();
        Intent i = started(h);
        assertEquals(NewsActivity.class.getName(), i.getComponent().getClassName());
        // The tapped title is looked up in the server data to check the id sent as the "nid" extra
        // and the body shown in the WebView.
        JsonObject n = server.db.find("news", "title", title);
        assertEquals(n.get("id").getAsString(), i.getStringExtra("nid"));
        NewsActivity na = open(NewsActivity.class, i);
        waitFor("article", () -> title.equals(text(na, R.id.news_title)));
        assertEquals(n.get("body").getAsString(), webData(na));

        h.findViewById(R.id.yongche_btn).performClick();
        assertStarted(h, YongcheActivity.class);
        h.findViewById(R.id.geren_btn).performClick();
        assertStarted(h, GerenActivity.class);
        h.findViewById(R.id.join_btn).performClick();
        assertStarted(h, JoinActivity.class);

        // offline: the article's progress dialog closes and the failure is told
        server.broken.put(Const.SC_ARTICLE_INFO, "");
        open(NewsActivity.class, i);
        // The closed dialog marks the failed article answer as handled; after that, the shared
        // network toast must be showing.
        waitFor("article failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("当前网络连接异常，请检查网络后重试！", toast());
    }

    // Personal centre: logged out every item asks to log in; logged in it shows the account and opens items.
    @Test
    public void personalCentreShowsAccountAndOpensItems() {
        GerenActivity out = open(GerenActivity.class);
        assertEquals("点击登录", text(out, R.id.phone_text));
        click(out, R.id.qianbao_item);
        assertEquals("请先登录", toast());
        // Logged out, an item tap shows a toast and starts nothing, while a tap on the phone text
        // opens the login screen.
        assertNull(started(out));
        click(out, R.id.phone_text);
        assertStarted(out, MainActivity.class);

        loginAs("token1");
        GerenActivity g = open(GerenActivity.class);
        waitFor("account and version", () -> text(g, R.id.phone_text).equals("13800000001")
                && text(g, R.id.version_txt).equals("版本更新"));
        assertEquals("已认证", text(g, R.id.shiming_state));
        assertEquals("200.00", text(g, R.id.qianbao_state));
        assertEquals("4000000000", text(g, R.id.kefu_state));
        assertEquals(View.VISIBLE, g.findViewById(R.id.xiaoxi_new).getVisibility());
        assertEquals("1.1", text(g, R.id.version_num));
        assertEquals(View.VISIBLE, g.findViewById(R.id.version_new).getVisibility());

        // Pairs each item's view id with the screen it must start. Three of the screens also get
        // extras, checked in the loop.
        Object[][] items = {{R.id.shiming_item, ShimingActivity.class}, {R.id.qianbao_item, QianbaoActivity.class},
                {R.id.zhangdan_item, ZhangdanActivity.class}, {R.id.xingcheng_item, OrderListActivity.class},
                {R.id.weizhang_item, WeizhangActivity.class}, {R.id.mycar_item, MycarActivity.class},
                {R.id.xiaoxi_item, XiaoxiActivity.class}, {R.id.shezhi_item, SettingActivity.class}};
        for (Object[] it : items) {
            click(g, (Integer) it[0]);
            Intent i = started(g);
            assertEquals(((Class<?>) it[1]).getName(), i.getComponent().getClassName());
            // The extras come from token1's account: "3" matches the verified state shown above,
            // and "1" is the user id.
            if (it[1] == ShimingActivity.class) assertEquals("3", i.getStringExtra("shimingState"));
            if (it[1] == OrderListActivity.class || it[1] == WeizhangActivity.class) assertEquals("0", i.getStringExtra("type"));
            if (it[1] == SettingActivity.class) assertEquals("1", i.getStringExtra("uid"));
        }
        click(g, R.id.kefu_item);
        Intent dial = started(g);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The service item opens the dialer with the number shown in kefu_state, and it does not
        // call directly.
        assertEquals("tel:4000000000", dial.getDataString());
    }

    // Settings and guide: the guide page shows; back returns to settings with the user id.
    @Test
    public void settingsOpenGuideAndBack() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("uid", "1");
        SettingActivity s = open(SettingActivity.class, in);
        click(s, R.id.guide_item);
        Intent gi = started(s);
        assertEquals(GuideActivity.class.getName(), gi.getComponent().getClassName());
        GuideActivity g = open(GuideActivity.class, gi);
        assertEquals("操作指南", text(g, R.id.daohang_title));
        // The expected HTML is the content3 entry of the server's pages object, and the WebView
        // must receive exactly that.
        String page = server.db.root.getAsJsonObject("pages").get("content3").getAsString();
        waitFor("guide page", () -> webData(g).equals(page));

        click(g, R.id.back);
        Intent back = started(g);
        assertEquals(SettingActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("1", back.getStringExtra("uid"));
        // Back from the guide restarts SettingActivity with the same uid and finishes the guide.
        assertTrue(g.isFinishing());
    }

    /** Taps the photo button, takes the "camera" photo into the file the screen reads, returns RESULT_OK. */
    private static void takePhoto(ShimingActivity a, int button, int requestCode) throws Exception {
        click(a, button);
        // The photo button opens a dialog, and its dialog_photo entry chooses the camera.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.dialog_photo).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        assertEquals(requestCode, r.requestCode);
        // Writes a small 16x12 JPEG to driver_image.jpg in external storage, the file the screen
        // reads after the camera returns. receiveResult then delivers RESULT_OK for the captured
        // intent's request code.
        File f = new File(Environment.getExternalStorageDirectory(), "driver_image.jpg");
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", f);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent());
    }

    // Real-name verification: an empty name or a missing photo is refused; two camera photos decode (drawn
    // natively, as on a phone) and upload; the submitted state reads 审核中.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void realNameVerificationUploadsAndSubmits() throws Exception {
        loginAs("token2");
        // The camera permission is granted beforehand so the camera intent is started and no
        // permission request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShimingActivity a = open(ShimingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShimingActivity.class).putExtra("shimingState", "0"));
        assertEquals("认证状态：未认证", text(a, R.id.shiming_state));
        assertEquals(View.VISIBLE, a.findViewById(R.id.shiming_form).getVisibility());
        type(a, R.id.id_number, "530102199505051234");
        // The checks run in order: name and id number first, then both photos. Neither refusal
        // finishes the screen.
        click(a, R.id.submit_btn);
        assertEquals("请填写真实姓名和身份证号", toast());
        type(a, R.id.real_name, "王五");
        click(a, R.id.submit_btn);
        assertEquals("请上传身份证和驾驶证照片", toast());
        assertFalse(a.isFinishing());

        // The ID card uses request code 4 and the licence uses 5. Each button's text changes only
        // after the server answers that upload.
        takePhoto(a, R.id.shenfenzheng_btn, 4);
        waitFor("id card upload", () -> text(a, R.id.shenfenzheng_btn).equals("身份证已上传"));
        takePhoto(a, R.id.jiashi_btn, 5);
        waitFor("licence upload", () -> text(a, R.id.jiashi_btn).equals("驾驶证已上传"));

        click(a, R.id.submit_btn);
        waitFor("submitted", a::isFinishing);
        assertEquals("提交成功，请等待审核", toast());
        JsonObject u = server.db.find("users", "token", "token2");
        // Submitting sets audit_status "1" and stores the name, the id number and two different
        // .jpg file names.
        assertEquals("1", u.get("audit_status").getAsString());
        assertEquals("王五", u.get("real_name").getAsString());
        assertEquals("530102199505051234", u.get("id_number").getAsString());
        assertTrue(u.get("id_img").getAsString().endsWith(".jpg"));
        assertTrue(u.get("drive_img").getAsString().endsWith(".jpg"));
        assertFalse(u.get("id_img").getAsString().equals(u.get("drive_img").getAsString()));

        Intent back = started(a);
        assertEquals(GerenActivity.class.getName(), back.getComponent().getClassName());
        GerenActivity g = open(GerenActivity.class, back);
        // The personal centre opened by the finished screen shows state "1" as 审核中.
        waitFor("state under review", () -> text(g, R.id.shiming_state).equals("审核中"));
    }

    // Rule: the phone numbers MainActivity.checkPhone accepts (13x 14x 15x 17x 18x, 11 digits).
    @Test
    public void checkPhoneAcceptsKnownPrefixesAndElevenDigits() {
        // Accepted: the prefixes 13, 14, 15, 17 and 18 followed by nine more digits.
        for (String p : new String[] {"13012345678", "14512345678", "15912345678", "17712345678", "18812345678"})
            assertTrue(p, MainActivity.checkPhone(p));
        // Rejected: the prefixes 16, 19 and 12, ten or twelve digits, a letter, the empty text and
        // a country-code prefix.
        for (String p : new String[] {"16612345678", "19912345678", "12012345678", "1381234567", "138123456789",
                "1381234567a", "", "+8613812345678"})
            assertFalse(p, MainActivity.checkPhone(p));
    }

    // Rule: the SMS request signature sign = md5(md5(phone + yyyyMMddHH) + md5(random code)) is checked.
    @Test
    public void smsSignatureIsCheckedByServer() throws Exception {
        // The phone field is the 11-digit number followed by the current hour as yyyyMMddHH, 21
        // characters in all. The server checks sign = md5(md5(phone) + code).
        String phone = "13800000001" + new SimpleDateFormat("yyyyMMddHH").format(new Date());
        String code = MD5.md5("" + 345678);
        String sign = MD5.md5(MD5.md5(phone) + code);
        JsonObject ok = call("/user/getdx", "phone", phone, "code", code, "sign", sign, "type", "login");
        assertEquals("200", ok.get("code").getAsString());
        assertEquals(smsCode("13800000001"), ok.get("data").getAsString());

        server.reset();
        // Flips the first hex character to "0", or to "1" if it already was "0", so the signature
        // surely differs.
        String tampered = (sign.charAt(0) == '0' ? "1" : "0") + sign.substring(1);
        // Keeps the same hour suffix, substring(11), but uses a different number, so only the
        // number changes.
        String otherPhone = "13800000003" + phone.substring(11);
        for (String[] bad : new String[][] {{phone, code, tampered}, {otherPhone, code, sign},
                {phone, MD5.md5("" + 345679), sign}}) {
            JsonObject r = call("/user/getdx", "phone", bad[0], "code", bad[1], "sign", bad[2], "type", "login");
            assertEquals("400", r.get("code").getAsString());
            assertEquals("签名错误", r.get("msg").getAsString());
        }
        // After the reset and the three refusals, no code is stored for either number.
        assertNull(smsCode("13800000001"));
        assertNull(smsCode("13800000003"));
    }
}
