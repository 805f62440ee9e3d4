// Stand-in for the app's backend: SMS code, login and register, the account, real-name verification, uploads,
// the wallet, the user-status check and the WebSocket binding.
package stubserver;

import static stubserver.Api.fail;
import static stubserver.Api.ok;
import static stubserver.Api.s;
import static stubserver.Api.user;

import com.google.gson.JsonObject;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

final class AccountCalls {
    private AccountCalls() {}

    static void register(StubServer s) {
        s.route("/user/getdx", AccountCalls::getdx);
        s.route("/user/login", r -> signIn(r, false));
        s.route("/user/register", r -> signIn(r, true));
        s.route("/msg/bind", user((r, u) -> r.server.bind(r.p("client_id"), s(u, "id")) ? ok(null, "绑定成功") : fail("连接已断开")));
        s.route("/user/index", user(AccountCalls::index));
        s.route("/user/versionget", AccountCalls::version);
        s.route("/usecar/judgeuserstatus", user(AccountCalls::status));
        s.route("/verify/setdata", user(AccountCalls::setVerify));
        s.route("/verify/getdata", user((r, u) -> ok(Api.pick(u, "real_name", "id_number", "id_img", "drive_img", "audit_status"), "ok")));
        s.route("/upload/authimg", user((r, u) -> upload(r)));
        s.route("/upload/uploadimg", user((r, u) -> upload(r)));
        s.route("/user/moneybag", user(AccountCalls::moneybag));
        s.route("/user/giveinfo", r -> ok(r.server.db.list("gives"), "ok"));
        s.route("/wallet/recharges", user(AccountCalls::recharge));
        s.route("/moneybag/withdraw", user(AccountCalls::withdraw));
        s.route("/wallet/getbill", user(AccountCalls::bills));
    }

    static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    private static JsonObject codes(Db db) {
        if (!db.root.has("sms_codes")) db.root.add("sms_codes", new JsonObject());
        return db.root.getAsJsonObject("sms_codes");
    }

    /** phone = 11-digit phone + yyyyMMddHH, sign = md5(md5(phone) + code); issues a 6-digit code for the phone. */
    private static JsonObject getdx(Req r) throws Exception {
        String phone = r.p("phone"), code = r.p("code"), sign = r.p("sign");
        if (phone == null || phone.length() < 11 || code == null || !md5(md5(phone) + code).equalsIgnoreCase(String.valueOf(sign)))
            return fail("签名错误");
        phone = phone.substring(0, 11);
        boolean known = r.server.db.find("users", "phone", phone) != null;
        if ("login".equals(r.p("type")) && !known) return fail("该手机号未注册");
        if ("register".equals(r.p("type")) && known) return fail("该手机号已注册");
        String sms = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
        codes(r.server.db).addProperty(phone, sms);
        return ok(sms, "验证码已发送");
    }

    private static JsonObject signIn(Req r, boolean register) {
        Db db = r.server.db;
        String phone = String.valueOf(r.p("phone"));
        JsonObject u = db.find("users", "phone", phone);
        if (register && u != null) return fail("该手机号已注册");
        if (!register && u == null) return fail("该手机号未注册");
        if (!codes(db).has(phone) || !s(codes(db), phone).equals(r.p("code"))) return fail("验证码错误");
        codes(db).remove(phone);
        if (register) {
            u = new JsonObject();
            u.addProperty("id", db.nextId("users"));
            u.addProperty("phone", phone);
            u.addProperty("balance", 0);
            u.addProperty("deposit", 0);
            for (String f : new String[] {"real_name", "id_number", "id_img", "drive_img"}) u.addProperty(f, "");
            u.addProperty("audit_status", "0");
            u.addProperty("withdraw", "0");
            u.addProperty("cancel_today", 0);
            db.list("users").add(u);
        }
        if (s(u, "token").isEmpty()) u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        JsonObject d = new JsonObject();
        d.addProperty("token", s(u, "token"));
        d.addProperty("service", s(db.root, "service"));
        return ok(d, register ? "注册成功" : "登录成功");
    }

    private static JsonObject index(Req r, JsonObject u) {
        JsonObject d = Api.pick(u, "id", "phone", "audit_status");
        d.addProperty("news", Api.where(r.server.db, "messages", m -> s(m, "user_id").equals(s(u, "id")) && s(m, "state").equals("0")).size());
        d.addProperty("service", s(r.server.db.root, "service"));
        JsonObject bag = new JsonObject();
        bag.addProperty("currency", Api.money(u.get("balance").getAsDouble()));
        d.add("moneybag", bag);
        return ok(d, "ok");
    }

    /** 200 with data.version_num only when the stored version is newer than the sent one. */
    private static JsonObject version(Req r) {
        String stored = s(r.server.db.root.getAsJsonObject("version"), "version_num");
        String[] a = stored.split("\\."), b = String.valueOf(r.p("version_num")).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x > y ? ok(Api.pick(r.server.db.root.getAsJsonObject("version"), "version_num"), "有新版本") : fail("已是最新版本");
        }
        return fail("已是最新版本");
    }

    private static int num(String t) {
        try {
            return Integer.parseInt(t.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The first state that keeps the user from renting, or "yes". */
    private static JsonObject status(Req r, JsonObject u) {
        String audit = s(u, "audit_status");
        String id = s(u, "id");
        String[] st = audit.equals("0") ? new String[] {"need_auth", "请先完成实名认证"}
                : audit.equals("2") ? new String[] {"need_auth", "实名认证未通过，请重新提交"}
                : audit.equals("1") ? new String[] {"wait_auth", "实名认证审核中，请耐心等待"}
                : u.get("deposit").getAsDouble() <= 0 ? new String[] {"deposit", "请先缴纳保证金"}
                : u.get("balance").getAsDouble() <= 0 ? new String[] {"currency", "余额不足，请先充值"}
                : !Api.where(r.server.db, "orders", o -> s(o, "user_id").equals(id) && s(o, "status").equals("unpaid")).isEmpty()
                        ? new String[] {"no_settlement", "您有未支付的订单，请先支付"}
                : s(u, "withdraw").equals("1") ? new String[] {"wait_draw", "保证金提现中，暂不能用车"}
                : u.get("cancel_today").getAsInt() >= 3 ? new String[] {"cancel_three", "今日已取消3次订单，请明天再用车"}
                : new String[] {"yes", "可以用车"};
        return ok(st[0], st[1]);
    }

    private static JsonObject setVerify(Req r, JsonObject u) {
        if (s(u, "audit_status").equals("1") || s(u, "audit_status").equals("3")) return fail("已提交过认证资料");
        String name = r.p("real_name"), number = r.p("id_number");
        if (name == null || name.isEmpty() || number == null || number.isEmpty()) return fail("请填写姓名和身份证号");
        for (String f : new String[] {"real_name", "id_number", "id_img", "drive_img"}) u.addProperty(f, r.p(f) == null ? "" : r.p(f));
        u.addProperty("audit_status", "1");
        return ok(null, "提交成功，请等待审核");
    }

    /** base64 = "data:image/<type>;base64,<data>" (or the bare data); answers the stored image's address. */
    private static JsonObject upload(Req r) {
        String b64 = r.p("base64");
        if (b64 == null || b64.isEmpty()) return fail("请选择图片");
        String ext = b64.startsWith("data:image/png") ? "png" : "jpg";
        byte[] bytes = Base64.getMimeDecoder().decode(b64.substring(b64.indexOf(',') + 1));
        return ok(r.server.storeImage(bytes, ext), "上传成功");
    }

    private static JsonObject moneybag(Req r, JsonObject u) {
        String id = s(u, "id");
        boolean charged = !Api.where(r.server.db, "bills", b -> s(b, "user_id").equals(id) && s(b, "type").matches("[04]")).isEmpty();
        JsonObject d = new JsonObject();
        d.addProperty("currency_isone", charged ? "1" : "0");
        d.addProperty("deposit_isone", u.get("deposit").getAsDouble() > 0 ? "1" : "0");
        d.addProperty("currency", Api.money(u.get("balance").getAsDouble()));
        d.addProperty("deposit", Api.money(u.get("deposit").getAsDouble()));
        return ok(d, "ok");
    }

    /** Records a pending recharge (kinds 1 balance, 2 deposit, 3 first charge) and answers its order text. */
    private static JsonObject recharge(Req r, JsonObject u) {
        double money;
        try {
            money = Double.parseDouble(String.valueOf(r.p("money")));
        } catch (NumberFormatException e) {
            return fail("金额错误");
        }
        if (money <= 0) return fail("金额必须大于0");
        Db db = r.server.db;
        JsonObject c = new JsonObject();
        c.addProperty("id", db.nextId("recharges"));
        c.addProperty("user_id", s(u, "id"));
        c.addProperty("kinds", String.valueOf(r.p("kinds")));
        c.addProperty("money", Api.money(money));
        c.addProperty("status", "pending");
        c.addProperty("create_time", Db.now());
        db.list("recharges").add(c);
        return ok("out_trade_no=R" + s(c, "id") + "&total_amount=" + s(c, "money") + "&subject=recharge" + s(c, "kinds"), "ok");
    }

    /** Asks for the deposit back; the user then waits (wait_draw) until it is paid out. */
    private static JsonObject withdraw(Req r, JsonObject u) {
        if (s(u, "withdraw").equals("1")) return fail("提现申请正在处理中");
        if (u.get("deposit").getAsDouble() <= 0) return fail("没有可提现的保证金");
        Db db = r.server.db;
        JsonObject w = new JsonObject();
        w.addProperty("id", db.nextId("withdraws"));
        w.addProperty("user_id", s(u, "id"));
        w.addProperty("money", Api.money(u.get("deposit").getAsDouble()));
        w.addProperty("type", String.valueOf(r.p("type")));
        w.addProperty("status", "pending");
        w.addProperty("create_time", Db.now());
        db.list("withdraws").add(w);
        u.addProperty("withdraw", "1");
        return ok("提现申请已提交，保证金" + s(w, "money") + "元将于22个工作日内退回", "ok");
    }

    /** The user's wallet records, newest first, as the bill screen reads them. */
    private static JsonObject bills(Req r, JsonObject u) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject b : Api.where(r.server.db, "bills", x -> s(x, "user_id").equals(s(u, "id")))) {
            String money = s(b, "money");
            JsonObject row = new JsonObject();
            row.addProperty("kind", s(b, "type"));
            row.addProperty("change_type", money.startsWith("-") ? "0" : "1");
            row.addProperty("currency", Api.money(Math.abs(Double.parseDouble(money))));
            row.addProperty("deposit", Api.money(b.has("deposit") ? b.get("deposit").getAsDouble() : 0));
            row.addProperty("created_time", s(b, "create_time"));
            rows.add(row);
        }
        return ok(Api.page(r, rows), "ok");
    }
}
