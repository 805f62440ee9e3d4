/*
 * Tests the account lists (wallet, bills, trips, violations, messages, owned cars with their
 * income tabs, franchise form) and then calls the server rules directly. UI tests log in, open a
 * screen, wait for its asynchronous load, and read rows through row and rowText, which scroll a
 * RecyclerView and idle the main looper first. Failures come from putting a body for a path in
 * server.broken, and removing the entry restores normal answers. pullsFailAndRepeat runs that
 * cycle over refresh and load-more pulls. The last tests assert msg texts and that refused calls
 * leave balances, states and bills unchanged.
 */
package com.dorsator.sharingcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.dorsator.sharingcar.util.Const;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The account lists (wallet, bills, trips, violations, messages, my cars, franchise) and the server rules they rest on. */
public class AccountListsTest extends AppTestBase {

    @Test
    public void walletShowsMoneyWithdrawsAndSendsRechargeToPayment() throws Exception {
        loginAs("token1");
        QianbaoActivity a = open(QianbaoActivity.class);
        ViewGroup promos = a.findViewById(R.id.give_info);
        // The two promotion rows arrive with the wallet answer, so once they show, the balance and
        // deposit texts are filled too.
        waitFor("wallet and promotions", () -> promos.getChildCount() == 2);
        assertEquals("200.00", text(a, R.id.yue_text));
        assertEquals("1000.00", text(a, R.id.baozhengjin_text));
        assertEquals("▶▶ 充值100元送10元", ((TextView) promos.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.chongzhi_layout).getVisibility());

        click(a, R.id.tixian_btn);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The withdraw dialog quotes the deposit amount. Confirming creates one pending withdraw
        // of 1000.00 and sets the user's withdraw flag to "1".
        assertTrue(((TextView) ask.findViewById(R.id.dialog_content)).getText().toString().contains("保证金1000.00元"));
        ask.findViewById(R.id.dialog_submit).performClick();
        waitFor("withdraw answer", () -> toast() != null && toast().startsWith("提现申请已提交"));
        JsonObject w = server.db.list("withdraws").get(0).getAsJsonObject();
        assertEquals("1000.00 pending", w.get("money").getAsString() + " " + w.get("status").getAsString());
        assertEquals("1", server.db.find("users", "id", "1").get("withdraw").getAsString());

        ((EditText) a.findViewById(R.id.jine_edit)).setText(".");
        // Both "." and "0" are refused with the same toast and start nothing. Only "50" starts
        // payment, with kinds "1" and money "50".
        click(a, R.id.chongzhi_btn);
        assertEquals("金额必须大于0", toast());
        ((EditText) a.findViewById(R.id.jine_edit)).setText("0");
        click(a, R.id.chongzhi_btn);
        assertEquals("金额必须大于0", toast());
        assertNull(started(a));
        ((EditText) a.findViewById(R.id.jine_edit)).setText("50");
        click(a, R.id.chongzhi_btn);
        Intent toPay = started(a);
        assertEquals("1 50", toPay.getStringExtra("kinds") + " " + toPay.getStringExtra("money"));

        PayActivity pay = open(PayActivity.class, toPay);
        assertEquals("支付金额：50元", text(pay, R.id.pay_money));
        click(pay, R.id.pay_btn);
        // The payment attempt ends with a failure toast. A pending recharge of kinds 1 and 50.00
        // is still recorded, and the balance stays 200.
        waitFor("payment answer", () -> toast().startsWith("支付失败"));
        JsonObject r = server.db.list("recharges").get(0).getAsJsonObject();
        assertEquals("1 50.00 pending", r.get("kinds").getAsString() + " " + r.get("money").getAsString() + " " + r.get("status").getAsString());
        assertEquals(200, server.db.find("users", "id", "1").get("balance").getAsDouble(), 0);

        // offline: the dialog closes, the failure is told, the deposit tab and its button do not crash or pay
        server.broken.put(Const.SC_MONEYBAG, "");
        QianbaoActivity b = open(QianbaoActivity.class);
        waitFor("wallet failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("当前网络连接异常，请检查网络后重试！", toast());
        // With the wallet answer failed, tapping the deposit tab and its button must neither crash
        // nor finish the screen.
        click(b, R.id.baozhengjinchongzhi_text);
        click(b, R.id.baozhengjin_btn);
        assertTrue(!b.isFinishing());
    }

    @Test
    public void billsListPageByPageUntilTheEnd() {
        loginAs("token1");
        JsonObject u = server.db.find("users", "id", "1");
        // With the account's existing bills, the nine added give 12: the first page shows 10, and
        // load-more adds the last 2.
        for (int i = 0; i < 9; i++) server.db.addBill(u, "0", 10, "余额充值");
        ZhangdanActivity a = open(ZhangdanActivity.class);
        RecyclerView list = a.findViewById(R.id.zhangdan_list);
        waitFor("first page", () -> list.getAdapter().getItemCount() == 10);
        assertEquals("壹币充值 +10.00", rowText(list, 0, R.id.zhangdan_item_type) + " " + rowText(list, 0, R.id.zhangdan_item_jine));
        assertEquals("订单支付 -10.00", rowText(list, 9, R.id.zhangdan_item_type) + " " + rowText(list, 9, R.id.zhangdan_item_jine));

        // pull(a, true) is a load-more. It brings the remaining two rows and ends with the tip
        // 加载成功.
        pull(a, true);
        waitFor("second page", () -> list.getAdapter().getItemCount() == 12);
        assertEquals("首充 +1010.0", rowText(list, 11, R.id.zhangdan_item_type) + " " + rowText(list, 11, R.id.zhangdan_item_jine));
        ViewGroup refresh = a.findViewById(R.id.refresh_view);
        waitFor("load finished", () -> tip(refresh).equals("加载成功"));

        // A load-more past the last page shows 没有更多数据了 and adds nothing.
        pull(a, true);
        waitFor("no more", () -> tip(refresh).equals("没有更多数据了"));
        assertEquals(12, list.getAdapter().getItemCount());

        // a dropped line or an error code ends the pull as failed, and a failed page is asked again
        pullsFailAndRepeat(a, "/wallet/getbill");
        // the first page dropped or with fields missing closes the loading dialog
        for (String body : new String[] {"", "{\"code\":\"200\",\"data\":{}}"}) {
            // Two broken first pages, a dropped answer and data without its list, must each close
            // the loading dialog.
            server.broken.put("/wallet/getbill", body);
            open(ZhangdanActivity.class);
            waitFor("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void tripsListAndAnUnpaidOneIsPaidFromTheDetail() throws Exception {
        loginAs("token1");
        // Creates one unpaid order over HTTP before the list opens, so the unfinished tab has
        // exactly one row.
        String id = unpaidTrip();
        JsonObject order = server.db.find("orders", "id", id);
        // type "0" opens the unfinished tab, and yiwancheng switches to finished trips.
        OrderListActivity a = open(OrderListActivity.class, new Intent().putExtra("type", "0"));
        RecyclerView list = a.findViewById(R.id.wancheng_list);
        waitFor("unfinished trip", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(order.get("order_sn").getAsString(), rowText(list, 0, R.id.order_num));
        assertEquals("未付款", rowText(list, 0, R.id.order_state));
        click(a, R.id.yiwancheng);
        waitFor("finished trips", () -> list.getAdapter().getItemCount() == 1 && rowText(list, 0, R.id.order_state).equals("已支付"));
        assertEquals("SC17650000000001", rowText(list, 0, R.id.order_num));
        // a dropped connection or an error answer ends a pull as failed; a failed load asks the same page again
        ViewGroup refresh = a.findViewById(R.id.refresh_view);
        // For each failure, a refresh and then a load-more both end as failed, and page stays 1,
        // so the next load-more asks for the same page again.
        for (String answer : new String[] {"", "{\"code\":\"500\",\"msg\":\"busy\"}"}) {
            server.broken.put(Const.SC_USERACTIVE_ROAD, answer);
            pull(a, false);
            waitFor("refresh failed", () -> tip(refresh).equals("刷新失败"));
            pull(a, true);
            waitFor("load failed", () -> tip(refresh).equals("加载失败"));
            assertEquals(1, a.page);
        }
        // an answer without its data closes the spinner on both tabs
        server.broken.put(Const.SC_USERACTIVE_ROAD, "{\"code\":\"200\",\"data\":{}}");
        // Data without its list must close the spinner on both tabs. Removing the entry then lets
        // the unfinished tab load normally.
        click(a, R.id.yiwancheng);
        Dialog spinner = ShadowDialog.getLatestDialog();
        waitFor("finished: spinner closed", () -> !spinner.isShowing());
        click(a, R.id.weiwancheng);
        waitFor("unfinished: spinner closed", () -> !spinner.isShowing());
        server.broken.remove(Const.SC_USERACTIVE_ROAD);
        click(a, R.id.weiwancheng);
        waitFor("unfinished again", () -> list.getAdapter().getItemCount() == 1 && rowText(list, 0, R.id.order_state).equals("未付款"));
        row(list, 0).performClick();
        Intent toDetail = started(a);
        // The detail intent carries the order id, order_type "4" and type "0".
        assertEquals(id + " 4 0", toDetail.getStringExtra("order_id") + " " + toDetail.getStringExtra("order_type") + " " + toDetail.getStringExtra("type"));

        server.broken.put(Const.SC_ORDER_ORDERINFO, "<html>err</html>"); // an error page closes the spinner
        open(OrderDetailActivity.class, toDetail);
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor("error page: spinner closed", () -> !loading.isShowing());
        server.broken.remove(Const.SC_ORDER_ORDERINFO);
        OrderDetailActivity d = open(OrderDetailActivity.class, toDetail);
        String fee = order.get("total_fee").getAsString();
        waitFor("order detail", () -> !text(d, R.id.orderdetail_jifei_heji).isEmpty());
        // The fee is compared as numbers with a tolerance, so a stored "10" and a shown "10.0"
        // still match.
        assertEquals(Double.parseDouble(fee), Double.parseDouble(text(d, R.id.orderdetail_jifei_heji)), 0.001);
        assertEquals("云A·D1001", text(d, R.id.orderdetail_carnum));
        assertEquals("元/公里|元/分钟", unitAfter(d, R.id.orderdetail_jiage_g) + "|" + unitAfter(d, R.id.orderdetail_jiage_f));
        // Confirm and then the dialog's submit pay from the balance. The order becomes paid, the
        // balance drops by the fee from 200, and the next screen gets type "1".
        click(d, R.id.confirm);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_submit).performClick();
        waitFor("paid", () -> "支付成功".equals(toast()));
        assertEquals("paid", order.get("status").getAsString());
        assertEquals(200 - Double.parseDouble(fee), server.db.find("users", "id", "1").get("balance").getAsDouble(), 0.001);
        assertEquals("1", started(d).getStringExtra("type"));
    }

    @Test
    public void violationsListDetailAndAFineIsPaid() {
        loginAs("token1");
        WeizhangActivity a = open(WeizhangActivity.class, new Intent().putExtra("type", "0"));
        RecyclerView list = a.findViewById(R.id.weizhang_list);
        // type "0" lists unprocessed violations, and there is one.
        waitFor("unprocessed violations", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("北京路与环城路口 未处理", rowText(list, 0, R.id.weizhang_dizhi) + " " + rowText(list, 0, R.id.weizhang_state));
        row(list, 0).performClick();
        Intent toDetail = started(a);
        assertEquals("1 0", toDetail.getStringExtra("weizhangId") + " " + toDetail.getStringExtra("type"));

        WeizhangDetailActivity d = open(WeizhangDetailActivity.class, toDetail);
        // The total shown is 110.0 while the fine is 100. Paying takes the 110 from the balance of
        // 200, which leaves 90.
        waitFor("violation detail", () -> text(d, R.id.weizhang_heji).equals("110.0"));
        assertEquals("违反禁止标线指示 100 元", text(d, R.id.weizhang_data) + " " + text(d, R.id.weizhang_jine));
        click(d, R.id.weizhang_pay);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("支付金额￥110.0元？", ((TextView) ask.findViewById(R.id.dialog_content)).getText().toString());
        ask.findViewById(R.id.dialog_submit).performClick();
        waitFor("fine paid", () -> "支付成功".equals(toast()));
        assertEquals("1", server.db.find("violations", "id", "1").get("status").getAsString());
        assertEquals(90, server.db.find("users", "id", "1").get("balance").getAsDouble(), 0.001);

        // The intent started after payment opens the processed list, which now holds the paid
        // violation and one already processed.
        WeizhangActivity done = open(WeizhangActivity.class, started(d));
        RecyclerView doneList = done.findViewById(R.id.weizhang_list);
        waitFor("processed violations", () -> doneList.getAdapter().getItemCount() == 2);
        assertEquals("已处理 已处理", rowText(doneList, 0, R.id.weizhang_state) + " " + rowText(doneList, 1, R.id.weizhang_state));

        // a dropped line or an error code ends the pull as failed, and a failed page is asked again
        for (int i = 0; i < 10; i++) server.db.list("violations").add(server.db.find("violations", "id", "2").deepCopy());
        pullsFailAndRepeat(done, "/brules/list");
        // a list with fields missing and a detail answered by an error page close the loading dialog
        for (String body : new String[] {"{\"code\":\"200\",\"data\":{}}", "<html>err</html>"}) {
            // Data without its list and an HTML error page must each close the list's dialog.
            server.broken.put("/brules/list", body);
            open(WeizhangActivity.class, new Intent().putExtra("type", "0"));
            waitFor("list dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
        server.broken.put("/brules/detail", "<html>err</html>");
        open(WeizhangDetailActivity.class, toDetail);
        waitFor("detail dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void messagesListDetailAndTheUnreadCountFalls() throws Exception {
        loginAs("token1");
        // Before reading, the home answer counts one unread message; reading message 2 brings the
        // count to 0.
        assertEquals(1, call("/user/index", "token", "token1").getAsJsonObject("data").get("news").getAsInt());
        XiaoxiActivity a = open(XiaoxiActivity.class);
        RecyclerView list = a.findViewById(R.id.xiaoxilist);
        waitFor("messages", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("订单消息", rowText(list, 0, R.id.xiaoxi_title));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.xiaoxi_new).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.xiaoxi_new).getVisibility());
        row(list, 0).performClick();
        Intent toDetail = started(a);
        // Row 0 is the unread message, and its id "2" is passed as nId.
        assertEquals("2", toDetail.getStringExtra("nId"));

        XiaoxiDetailActivity d = open(XiaoxiDetailActivity.class, toDetail);
        waitFor("message", () -> text(d, R.id.news_info).equals("您的订单已支付10.00元。"));
        assertEquals("2025-05-03 18:21", text(d, R.id.news_time));
        assertEquals(0, call("/user/index", "token", "token1").getAsJsonObject("data").get("news").getAsInt());

        // failed answers close the progress dialogs; failed pulls end and load the same page next time
        server.broken.put(Const.SC_USER_MSGINFO, "");
        // With the detail path and the list path broken, each progress dialog must close.
        open(XiaoxiDetailActivity.class, toDetail);
        waitFor("detail failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        server.broken.put(Const.SC_USER_MSG, "");
        XiaoxiActivity b = open(XiaoxiActivity.class);
        waitFor("list failure", () -> !ShadowDialog.getLatestDialog().isShowing());
        ViewGroup refresh = b.findViewById(R.id.refresh_view);
        pull(b, false);
        waitFor("refresh failed", () -> tip(refresh).equals("刷新失败"));
        // An error code with msg shows that msg as the toast. The tip reads 加载失败 and page stays 1.
        server.broken.put(Const.SC_USER_MSG, "{\"code\":\"500\",\"msg\":\"忙\"}");
        pull(b, true);
        waitFor("load refused", () -> "忙".equals(toast()));
        assertEquals("加载失败 1", tip(refresh) + " " + b.page);
        server.broken.put(Const.SC_USER_MSG, "");
        pull(b, true);
        waitFor("load failed", () -> toast().startsWith("当前网络"));
        assertEquals("加载失败 1", tip(refresh) + " " + b.page);
        // A refused refresh also shows the server's msg and ends with 刷新失败. Removing the entry
        // then lets a refresh load both messages.
        server.broken.put(Const.SC_USER_MSG, "{\"code\":\"500\",\"msg\":\"稍后\"}");
        pull(b, false);
        waitFor("refresh refused", () -> "稍后".equals(toast()));
        assertEquals("刷新失败", tip(refresh));
        server.broken.remove(Const.SC_USER_MSG);
        pull(b, false);
        waitFor("refreshed", () -> b.datalist.size() == 2);
    }

    @Test
    public void myCarsListGoOfflineAndOnlineShowPositionsAndIncome() {
        loginAs("token1");
        // An income of 12.50 for car 4 of user 1, timestamped now, so it counts under today, this
        // month and all.
        JsonObject income = new JsonObject();
        income.addProperty("user_id", "1");
        income.addProperty("car_id", "4");
        income.addProperty("money", "12.50");
        income.addProperty("updated_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        server.db.list("incomes").add(income);
        MycarActivity a = open(MycarActivity.class);
        RecyclerView list = a.findViewById(R.id.mycar_list);
        waitFor("owned cars", () -> list.getAdapter().getItemCount() == 2);
        // Row 1 shows its range as "约200.0km".
        assertEquals("云A·F2001 约200.0km", rowText(list, 1, R.id.car_num) + " " + rowText(list, 1, R.id.car_jjuli));
        click(a, R.id.site_localtion);
        AmapActivity sites = open(AmapActivity.class, started(a));
        // The station map lists two points.
        assertEquals(2, ((ViewGroup) sites.findViewById(R.id.point_list)).getChildCount());

        row(list, 1).performClick();
        Intent detail = started(a);
        MycardetailActivity d = open(MycardetailActivity.class, detail);
        waitFor("car detail", () -> text(d, R.id.mycardetail_state).equals("空闲中"));
        // Going offline and back online changes the server state of car 4 from idle to offline and
        // back, and the text from 空闲中 to 已下线 and back. 空闲中 shows in 0xFF33FFCC.
        click(d, R.id.confirm_down);
        waitFor("offline", () -> text(d, R.id.mycardetail_state).equals("已下线"));
        assertEquals("offline", server.db.find("cars", "id", "4").get("state").getAsString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.confirm_up).getVisibility());
        click(d, R.id.confirm_up);
        waitFor("online", () -> text(d, R.id.mycardetail_state).equals("空闲中"));
        assertEquals("idle", server.db.find("cars", "id", "4").get("state").getAsString());
        assertEquals(0xFF33FFCC, ((TextView) d.findViewById(R.id.mycardetail_state)).getCurrentTextColor());
        // With run_type "0", the detail hides the offline button.
        server.db.find("cars", "id", "4").addProperty("run_type", "0");
        MycardetailActivity fixed = open(MycardetailActivity.class, detail);
        waitFor("car not run by its owner", () -> text(fixed, R.id.mycardetail_state).equals("空闲中"));
        assertEquals(View.GONE, fixed.findViewById(R.id.confirm_down).getVisibility());
        // The position button of the first detail opens the map with that car's coordinates in
        // point_coord.
        click(d, R.id.mycar_weizhi);
        AmapActivity where = open(AmapActivity.class, started(d));
        assertEquals("经度 102.7151，纬度 25.0392", text(where, R.id.point_coord));

        click(a, R.id.total_detail);
        TotaldetailActivity t = open(TotaldetailActivity.class, started(a));
        // Today shows 1 row, the month shows 2 (the income plus the year/month header) and all
        // shows 3.
        int[] counts = {1, 2, 3}; // today; this month (+ the year/month header); all
        int[] tabs = {R.id.tab_day, R.id.tab_month, R.id.tab_all};
        for (int i = 0; i < 3; i++) {
            click(t, tabs[i]);
            int n = counts[i];
            waitFor("income tab " + i, () -> ((RecyclerView) t.findViewById(R.id.totaldetail_list)).getAdapter().getItemCount() == n);
        }
        RecyclerView all = t.findViewById(R.id.totaldetail_list);
        // In the all tab, row 0 is the income added above and row 2 holds an older record.
        assertEquals("云A·F2001 12.50", rowText(all, 0, R.id.car_code) + " " + rowText(all, 0, R.id.total_price));
        assertEquals("2025-04-20 18:30:00", rowText(all, 2, R.id.total_time));

        // a tab left before its answer comes does not crash; pulls fail and repeat pages as on the other lists
        for (int i = 0; i < 10; i++) server.db.list("incomes").add(income);
        for (int i = 0; i < 9; i++) server.db.list("cars").add(server.db.find("cars", "id", "5").deepCopy());
        // The day tab's answer is broken. After its dialog appears, the user leaves for the all
        // tab, and the late failure only shows a toast.
        server.broken.put("/mycar/dayin", "");
        Dialog allLoading = ShadowDialog.getLatestDialog();
        click(t, R.id.tab_day);
        waitFor("day loading", () -> ShadowDialog.getLatestDialog() != allLoading);
        click(t, R.id.tab_all);
        waitFor("left tab's answer", () -> "当前网络连接异常，请检查网络后重试！".equals(toast()));
        for (String path : new String[] {"/mycar/allin", "/mycar/list"}) {
            // /mycar/allin runs on the income screen, where the all tab is shown, and /mycar/list
            // on a new car list. Each list is the first child of refresh_view.
            Activity s = path.equals("/mycar/list") ? open(MycarActivity.class) : t;
            RecyclerView rows = (RecyclerView) ((ViewGroup) s.findViewById(R.id.refresh_view)).getChildAt(0);
            waitFor("first page", () -> rows.getAdapter().getItemCount() == 10);
            pullsFailAndRepeat(s, path);
        }
        // a new year or month chosen after paging starts again from its first page
        click(t, R.id.tab_month);
        // The month tab shows 11 rows (ten incomes plus the header), and its second page adds one
        // more, for 12.
        waitFor("month page 1", () -> ((RecyclerView) t.findViewById(R.id.totaldetail_list)).getAdapter().getItemCount() == 11);
        RecyclerView month = t.findViewById(R.id.totaldetail_list);
        pull(t, true);
        waitFor("month page 2", () -> month.getAdapter().getItemCount() == 12);
        month.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // year_1 in the header at position 0 reloads from page 1, so the count falls back to 11
        // before the next load-more.
        month.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.year_1).performClick();
        waitFor("year page 1", () -> month.getAdapter().getItemCount() == 11);
        pull(t, true);
        waitFor("year page 2", () -> month.getAdapter().getItemCount() == 12);

        // a car without its range and a detail with a decimal time show; a list with fields missing or an error page closes its dialog
        server.broken.put("/mycar/list", "{\"code\":\"200\",\"data\":{\"total\":1,\"list\":[{\"id\":\"4\",\"cartypename\":\"x\","
                + "\"brand_num\":\"云A·F2001\",\"power\":\"88\",\"road2\":null,\"image\":\"\"}]}}");
        RecyclerView one = open(MycarActivity.class).findViewById(R.id.mycar_list);
        waitFor("car without range", () -> one.getAdapter().getItemCount() == 1);
        // A car whose road2 is null shows its range as 约0.0km.
        assertEquals("约0.0km", rowText(one, 0, R.id.car_jjuli));
        for (String body : new String[] {"{\"code\":\"200\",\"data\":{}}", "<html>err</html>"}) {
            server.broken.put("/mycar/list", body);
            open(MycarActivity.class);
            waitFor("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
        // A detail with null distance and fee fields and total_time "125.5" must still show; its
        // time reads "2".
        server.broken.put("/mycar/infocar", "{\"code\":\"200\",\"data\":{\"cartype_name\":\"x\",\"brand_num\":\"云A·F2001\",\"power\":\"88\","
                + "\"road2\":null,\"total_distance\":null,\"total_time\":\"125.5\",\"total_fee\":null,\"points\":\"1\",\"points2\":\"2\","
                + "\"status\":\"0\",\"run_type\":\"1\",\"image\":\"\"}}");
        MycardetailActivity odd = open(MycardetailActivity.class, detail);
        waitFor("odd detail", () -> text(odd, R.id.mycardetail_state).equals("空闲中"));
        assertEquals("约0.0km 2", text(odd, R.id.mycardetail_juli) + " " + text(odd, R.id.mycardetail_shichang));
        // error pages close the loading dialogs
        server.broken.put("/mycar/cardie", "<html>err</html>");
        // With the switch path answering an error page, tapping offline on the loaded detail must
        // close its dialog.
        click(odd, R.id.confirm_down);
        waitFor("switch dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        server.broken.put("/mycar/infocar", "<html>err</html>");
        open(MycardetailActivity.class, detail);
        waitFor("detail dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        server.broken.put("/mycar/monthin", "<html>err</html>");
        // The header is scrolled back into view so year_2 can be tapped while the month path is
        // broken.
        month.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        month.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.year_2).performClick();
        waitFor("year dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        server.broken.put("/mycar/allin", "<html>err</html>");
        Dialog monthLoading = ShadowDialog.getLatestDialog();
        click(t, R.id.tab_all);
        // Waits for the new tab's own dialog, one other than monthLoading, and for it to close.
        waitFor("tab dialog closed", () -> ShadowDialog.getLatestDialog() != monthLoading && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void franchisePickersFillTheFormGuideShowsAndApplicationIsSent() {
        JoinActivity a = open(JoinActivity.class);
        // The city text is filled from the franchise options answer.
        waitFor("franchise options", () -> text(a, R.id.city_text).equals("昆明"));
        assertEquals("开户户名：共享汽车有限公司", text(a, R.id.join_huming));
        click(a, R.id.join_help);
        JoinhelpActivity help = open(JoinhelpActivity.class, started(a));
        WebView web = help.findViewById(R.id.web_view);
        waitFor("guide", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("加盟指南"));
        // Back from the guide starts JoinActivity again, and that intent opens the form used
        // below.
        help.onBackPressed();

        JoinActivity form = open(JoinActivity.class, started(help));
        waitFor("franchise options", () -> text(form, R.id.car_price).equals("60000"));
        click(form, R.id.join_car);
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        JoinTypeActivity types = open(JoinTypeActivity.class, pick.intent);
        assertEquals("车型列表", text(types, R.id.daohang_title));
        RecyclerView options = types.findViewById(R.id.jointype_list);
        assertEquals("中型电动车", rowText(options, 1, R.id.jointype_name));
        row(options, 1).performClick();
        // The picker's result code and intent are handed to the form by hand, as if it had
        // returned.
        shadowOf(form).receiveResult(pick.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertEquals("中型电动车 90000", text(form, R.id.car_text) + " " + text(form, R.id.car_price));

        click(form, R.id.car_plus);
        click(form, R.id.car_plus);
        // Two plus taps give 2 cars at 90000, so 180000.0. One minus leaves 1, and one package
        // plus adds 5000.0.
        assertEquals("2 180000.0", text(form, R.id.car_num) + " " + text(form, R.id.car_sum));
        click(form, R.id.car_min);
        click(form, R.id.package_plus);
        assertEquals("1 90000.0 5000.0", text(form, R.id.car_num) + " " + text(form, R.id.car_sum) + " " + text(form, R.id.package_sum));
        ((EditText) form.findViewById(R.id.user_name)).setText("王五");
        ((EditText) form.findViewById(R.id.user_phone)).setText("13800000009");
        click(form, R.id.join_confirm_btn);
        waitFor("application sent", () -> "加盟成功".equals(toast()));
        JsonObject app = server.db.list("alliances").get(0).getAsJsonObject();
        // The application sends cartype_id 2, one car and a total of 90000 + 5000 = 95000.0.
        assertEquals("王五 2 1 95000.0", app.get("name").getAsString() + " " + app.get("cartype_id").getAsString() + " "
                + app.get("cartype_num").getAsString() + " " + app.get("total_price").getAsString());
        assertEquals(Main3Activity.class.getName(), started(form).getComponent().getClassName());
    }

    @Test
    public void paymentsTheStateForbidsAreRefusedAndChangeNothing() throws Exception {
        loginAs("token1");
        String id = unpaidTrip();
        JsonObject u = server.db.find("users", "id", "1");
        // A balance of 1 is below the trip fee and the fine. Both payments are refused, the order
        // stays unpaid, the violation stays at "0", and no bill is added.
        u.addProperty("balance", 1);
        int bills = server.db.list("bills").size();
        OrderDetailActivity d = open(OrderDetailActivity.class,
                new Intent().putExtra("order_id", id).putExtra("order_type", "4").putExtra("type", "0"));
        waitFor("order detail", () -> !text(d, R.id.orderdetail_jifei_heji).isEmpty());
        click(d, R.id.confirm);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_submit).performClick();
        waitFor("refusal", () -> "余额不足，请先充值".equals(toast()));
        assertNull(started(d));
        assertEquals("余额不足，请先充值", msg(call("/brules/pay", "token", "token1", "id", "1", "money", "110.0")));
        assertEquals("unpaid 0 1.0", server.db.find("orders", "id", id).get("status").getAsString() + " "
                + server.db.find("violations", "id", "1").get("status").getAsString() + " " + u.get("balance").getAsDouble());
        assertEquals(bills, server.db.list("bills").size());

        u.addProperty("balance", 200);
        // With 200, the trip pays once and a second payment is refused. The processed violation
        // and another user's violation are also refused. User 1's balance stays as it was after
        // the first payment, user 3 keeps 100, and exactly one bill is added.
        assertEquals("支付成功", msg(call("/usecar/orderpay", "token", "token1", "order_id", id)));
        double left = u.get("balance").getAsDouble();
        assertEquals("订单无需支付", msg(call("/usecar/orderpay", "token", "token1", "order_id", id)));
        assertEquals("该违章已处理", msg(call("/brules/pay", "token", "token1", "id", "2", "money", "160.0")));
        assertEquals("违章记录不存在", msg(call("/brules/pay", "token", "token3", "id", "1", "money", "110.0")));
        assertEquals(left, u.get("balance").getAsDouble(), 0);
        assertEquals(100, server.db.find("users", "id", "3").get("balance").getAsDouble(), 0);
        assertEquals(bills + 1, server.db.list("bills").size());
    }

    @Test
    public void withdrawCarSwitchAndReadingRefuseWhatIsNotTheUsers() throws Exception {
        // The first withdraw succeeds, a second one is refused while it is pending, and token2 has
        // no deposit. Only one withdraw exists, and the status reads wait_draw.
        assertEquals("ok", msg(call("/moneybag/withdraw", "token", "token1", "money", "1000.00", "type", "0")));
        assertEquals("提现申请正在处理中", msg(call("/moneybag/withdraw", "token", "token1", "money", "1000.00", "type", "0")));
        assertEquals("没有可提现的保证金", msg(call("/moneybag/withdraw", "token", "token2", "money", "0", "type", "0")));
        assertEquals(1, server.db.list("withdraws").size());
        assertEquals("wait_draw", call("/usecar/judgeuserstatus", "token", "token1").get("data").getAsString());

        // Car 4 is not token3's, so it is reported missing. While it is in use, the switch is
        // refused and the state stays inuse.
        assertEquals("车辆不存在", msg(call("/mycar/cardie", "token", "token3", "id", "4")));
        server.db.find("cars", "id", "4").addProperty("state", "inuse");
        assertEquals("车辆使用中，不能上下线", msg(call("/mycar/cardie", "token", "token1", "id", "4")));
        assertEquals("inuse", server.db.find("cars", "id", "4").get("state").getAsString());

        // Message 3 is not user 1's, so it is reported missing and its state stays "0".
        assertEquals("消息不存在", msg(call("/user/msginfo", "token", "token1", "id", "3")));
        assertEquals("0", server.db.find("messages", "id", "3").get("state").getAsString());
    }

    /** Rents car 1 at station 1 and returns it at station 2 over HTTP: an unpaid trip of user 1; its id. */
    private static String unpaidTrip() throws Exception {
        // step2 rents car 1 and answers with the new order_id.
        String id = call("/usecar/step2", "token", "token1", "car_id", "1", "price3", "10")
                .getAsJsonObject("data").get("order_id").getAsString();
        String[] at = {"points", "102.7151", "points2", "25.0392"};
        // backcar and then confirmbackcar with the same coordinates return the car. The trip stays
        // unpaid for the tests to pay.
        call("/usecar/backcar", "token", "token1", "order_id", id, at[0], at[1], at[2], at[3]);
        assertEquals("还车成功", msg(call("/usecar/confirmbackcar", "token", "token1", "order_id", id, at[0], at[1], at[2], at[3],
                "client_id", "LSC0E100000000001", "kou", "0")));
        return id;
    }

    private static String msg(JsonObject answer) {
        return answer.get("msg").getAsString();
    }

    /** The laid-out row of that adapter position (scrolled into view). */
    private static View row(RecyclerView list, int position) {
        // The list is scrolled and the main looper idled so the holder is laid out.
        // findViewHolderForAdapterPosition gives null for a position that is not bound.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return spanning(list, list.findViewHolderForAdapterPosition(position).itemView);
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Refresh, load more, refresh… while the path drops, answers an error code, answers again, then an error page:
     *  each failed pull ends as failed, and a failed page is asked again. */
    private static void pullsFailAndRepeat(Activity a, String path) {
        ViewGroup refresh = a.findViewById(R.id.refresh_view);
        RecyclerView rows = (RecyclerView) refresh.getChildAt(0);
        String err = "{\"code\":\"500\",\"msg\":\"busy\"}";
        // Three rounds of refresh, load-more, load-more. The first two pulls of each round fail on
        // a dropped answer, an error code or an error page. The third runs with the entry removed,
        // and its 加载成功 shows that the failed page was asked again.
        String[] bodies = {"", err, null, err, "", null, "<html>err</html>", "<html>err</html>", null};
        String[] tips = {"刷新失败", "加载失败", "加载成功", "刷新失败", "加载失败", "加载成功", "刷新失败", "加载失败", "加载成功"};
        for (int i = 0; i < 9; i++) {
            if (bodies[i] == null) server.broken.remove(path); else server.broken.put(path, bodies[i]);
            // Steps 0, 3 and 6 scroll to the top and refresh; the others are load-mores.
            if (i % 3 == 0) rows.scrollToPosition(0);
            pull(a, i % 3 != 0);
            String want = tips[i];
            waitFor(want, () -> tip(refresh).equals(want));
        }
    }
}
