// Stand-in for the app's backend: handing a car over face to face. The returner offers the car of the order in use
// ("faces": one offer each, its applications in "applies"), applicants apply, the returner picks one, the applicant
// scans the returner's QR code and takes the car over with a new order. Each step pushes to the other side.
package stubserver;

import static stubserver.Api.array;
import static stubserver.Api.s;
import static stubserver.CarCalls.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

final class FaceCalls {
    private FaceCalls() {}

    /** The user's offer that is still waiting for applicants or agreed with one. */
    static JsonObject activeOffer(StubServer s, JsonObject u) {
        for (JsonObject f : all(s, "faces"))
            if (s(f, "user_id").equals(s(u, "id")) && List.of("wait", "agreed").contains(s(f, "status"))) return f;
        return null;
    }

    static List<JsonObject> applies(JsonObject f) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : f.getAsJsonArray("applies")) l.add(e.getAsJsonObject());
        return l;
    }

    static JsonObject apply(JsonObject f, String userId, String status) {
        for (JsonObject a : applies(f))
            if (s(a, "user_id").equals(userId) && s(a, "status").equals(status)) return a;
        return null;
    }

    static JsonObject failMsg(String msg) {   // /facetouse/applycar's screen reads msg as an object
        JsonObject o = Api.fail(msg), m = new JsonObject();
        m.addProperty("msg", msg);
        o.add("msg", m);
        return o;
    }

    static JsonObject userInfo(JsonObject u) {
        JsonObject v = new JsonObject();
        for (String f : new String[] {"id", "phone", "real_name"}) v.addProperty(f, s(u, f));
        return v;
    }

    static String qrImage(StubServer s, String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return s.storeImage(out.toByteArray(), "png");
    }

    /** Offer ended without a hand-over: the returner keeps using the car. */
    static void closeOffer(StubServer s, JsonObject f) {
        f.addProperty("status", "cancelled");
        car(s, s(f, "car_id")).addProperty("state", "inuse");
    }

    static void register(StubServer s) {
        on(s, "/facetouse/back", (r, u) -> {
            JsonObject o = order(s, u, r.p("order_id"), "inuse");
            if (o == null) return Api.fail("订单不在用车中");
            if (activeOffer(s, u) != null) return Api.fail("您已发布面对面还车");
            if (d(o, "face_refused") >= 3) return Api.fail("您已被用户拒绝接车3次，请到附近网点进行还车");
            JsonObject c = car(s, s(o, "car_id")), f = new JsonObject();
            c.addProperty("points", num(r.p("points"), d(c, "points")));
            c.addProperty("points2", num(r.p("points2"), d(c, "points2")));
            c.addProperty("state", "face");
            f.addProperty("id", s.db.nextId("faces"));
            f.addProperty("user_id", s(u, "id"));
            f.addProperty("order_id", s(o, "id"));
            f.addProperty("car_id", s(c, "id"));
            f.addProperty("points", d(c, "points"));
            f.addProperty("points2", d(c, "points2"));
            f.addProperty("status", "wait");
            f.add("applies", new JsonArray());
            s.db.list("faces").add(f);
            return Api.ok(null, "已发布面对面还车，请等待用车人申请");
        });
        on(s, "/facecommon/index", (r, u) -> {
            JsonObject f = activeOffer(s, u), data = new JsonObject();
            if (f == null) return Api.fail("暂无面对面还车");
            data.addProperty("face_car_id", s(f, "id"));
            return Api.ok(data, "ok");
        });
        on(s, "/facetouse/carlist", (r, u) -> {
            List<JsonObject> l = new ArrayList<>(all(s, "faces"));
            l.removeIf(f -> !s(f, "status").equals("wait") || s(f, "user_id").equals(s(u, "id"))
                    || dist(r, f) > num(r.p("distance"), Double.MAX_VALUE));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : page(r, l)) {
                JsonObject row = new JsonObject();
                row.addProperty("id", s(f, "id"));
                row.addProperty("distance", Api.money(dist(r, f)));
                row.addProperty("is_applying", apply(f, s(u, "id"), "wait") == null ? "0" : "1");
                row.add("car_info", carView(car(s, s(f, "car_id"))));
                rows.add(row);
            }
            return Api.ok(array(rows), "ok");
        });
        on(s, "/facetouse/applycar", (r, u) -> {
            JsonObject f = s.db.find("faces", "id", String.valueOf(r.p("face_car_id")));
            if (f == null || !s(f, "status").equals("wait")) return failMsg("该车辆已不可申请");
            if (s(f, "user_id").equals(s(u, "id"))) return failMsg("不能申请自己还的车");
            if (current(s, u) != null) return failMsg("您有未完成的订单");
            if (apply(f, s(u, "id"), "wait") != null) return failMsg("您已申请过该车辆");
            JsonObject a = new JsonObject();
            a.addProperty("user_id", s(u, "id"));
            a.addProperty("points", num(r.p("points"), 0));
            a.addProperty("points2", num(r.p("points2"), 0));
            a.addProperty("status", "wait");
            f.getAsJsonArray("applies").add(a);
            push(s, s(f, "user_id"), "app_applay_use_car", null);
            return Api.ok(null, "申请成功");
        });
        on(s, "/facetouse/applyuserwaitcancel", (r, u) -> {
            JsonObject f = s.db.find("faces", "id", String.valueOf(r.p("face_car_id")));
            JsonObject a = f == null ? null : apply(f, s(u, "id"), "wait");
            if (a == null) return Api.fail("没有待确认的申请");
            a.addProperty("status", "cancelled");
            push(s, s(f, "user_id"), "app_canceled", null);
            return Api.ok(null, "已取消申请");
        });
        on(s, "/facetouse/applyuserlist", (r, u) -> {
            JsonObject o = null, f = activeOffer(s, u), data = new JsonObject();
            for (JsonObject x : all(s, "orders"))
                if (s(x, "user_id").equals(s(u, "id")) && s(x, "status").equals("inuse")) o = x;
            if (o == null) {
                data.addProperty("type", "no_order");
                return Api.ok(data, "暂无用车中的订单");
            }
            if (f == null) {
                data.addProperty("type", d(o, "face_refused") >= 3 ? "cant_back_car" : "can_back_car");
                return Api.ok(data, "ok");
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject a : applies(f)) {
                if (!s(a, "status").equals("wait")) continue;
                JsonObject row = new JsonObject();
                row.add("user_info", userInfo(s.db.find("users", "id", s(a, "user_id"))));
                row.addProperty("face_car_id", s(f, "id"));
                row.addProperty("face_user_id", s(a, "user_id"));
                row.addProperty("distance", Api.money(Api.km(d(f, "points"), d(f, "points2"), d(a, "points"), d(a, "points2"))));
                row.addProperty("points", s(a, "points"));
                row.addProperty("points2", s(a, "points2"));
                rows.add(row);
            }
            data.addProperty("type", "face_wait");
            data.add("apply_list", array(rows));
            return Api.ok(data, "ok");
        });
        on(s, "/facetouse/selectuser", (r, u) -> {
            JsonObject f = activeOffer(s, u);
            JsonObject a = f == null || !s(f, "status").equals("wait") ? null : apply(f, r.p("face_user_id"), "wait");
            if (a == null) return Api.fail("该申请已失效");
            if (!"agree".equals(r.p("type"))) {
                a.addProperty("status", "refused");
                push(s, s(a, "user_id"), "app_user_refuse_applay", null);
                return Api.ok(null, "已拒绝");
            }
            for (JsonObject x : applies(f))
                if (x != a && s(x, "status").equals("wait")) {
                    x.addProperty("status", "refused");
                    push(s, s(x, "user_id"), "app_user_refuse_applay", null);
                }
            a.addProperty("status", "agreed");
            f.addProperty("status", "agreed");
            JsonObject data = new JsonObject();
            data.addProperty("face_car_id", s(f, "id"));
            data.addProperty("face_user_id", s(a, "user_id"));
            push(s, s(a, "user_id"), "app_user_agree_applay", data);
            return Api.ok(null, "已同意");
        });
        on(s, "/facetouse/cancel", (r, u) -> {
            JsonObject f = activeOffer(s, u);
            if (f == null) return Api.fail("暂无面对面还车");
            if (!s(f, "status").equals("wait")) return Api.fail("已同意用车人申请，请在接车页取消");
            closeOffer(s, f);
            for (JsonObject a : applies(f))
                if (s(a, "status").equals("wait")) {
                    a.addProperty("status", "cancelled");
                    push(s, s(a, "user_id"), "app_user_canceled_back", null);
                }
            return Api.ok(null, "已取消面对面还车");
        });
        on(s, "/facecommon/faceorderinfo", (r, u) -> {
            JsonObject f = s.db.find("faces", "id", String.valueOf(r.p("face_car_id")));
            JsonObject a = f == null ? null : apply(f, String.valueOf(r.p("face_user_id")), "agreed");
            if (a == null) return Api.fail("该面对面订单已失效");
            boolean returner = s(f, "user_id").equals(s(u, "id"));
            if (!returner && !s(a, "user_id").equals(s(u, "id"))) return Api.fail("该面对面订单已失效");
            JsonObject other = returner ? a : f, applicant = s.db.find("users", "id", s(a, "user_id"));
            if (s(a, "qcode").isEmpty()) {
                JsonObject q = new JsonObject();
                q.addProperty("token", s(applicant, "token"));
                q.addProperty("face_car_id", s(f, "id"));
                q.addProperty("face_user_id", s(a, "user_id"));
                a.addProperty("qcode", qrImage(s, q.toString()));
            }
            JsonObject data = new JsonObject();
            data.addProperty("points", s(other, "points"));
            data.addProperty("points2", s(other, "points2"));
            data.addProperty("distance", Api.money(r.p("points") == null ? Api.km(d(f, "points"), d(f, "points2"),
                    d(a, "points"), d(a, "points2")) : dist(r, other)));
            data.addProperty("qcode_image", s(a, "qcode"));
            data.add("user", userInfo(returner ? applicant : s.db.find("users", "id", s(f, "user_id"))));
            data.add("car", carView(car(s, s(f, "car_id"))));
            return Api.ok(data, "ok");
        });
        on(s, "/facecommon/finishface", (r, u) -> {
            JsonObject f = s.db.find("faces", "id", String.valueOf(r.p("face_car_id")));
            if (f == null || !s(f, "status").equals("agreed") || !s(u, "id").equals(r.p("face_user_id")))
                return Api.fail("二维码无效");
            JsonObject a = apply(f, s(u, "id"), "agreed");
            if (a == null) return Api.fail("二维码无效");
            endOrder(s, s.db.find("orders", "id", s(f, "order_id")), d(f, "points"), d(f, "points2"));
            JsonObject o = newOrder(s, u, car(s, s(f, "car_id")), r.p("price3")), data = new JsonObject();
            f.addProperty("status", "done");
            a.addProperty("status", "done");
            push(s, s(f, "user_id"), "app_finished_order", null);
            data.addProperty("new_order_id", s(o, "id"));
            return Api.ok(data, "接车成功");
        });
        on(s, "/facetouse/refuseacceptcar", (r, u) -> {
            JsonObject f = s.db.find("faces", "id", String.valueOf(r.p("face_car_id")));
            JsonObject a = f == null || !s(f, "status").equals("agreed") ? null : apply(f, s(u, "id"), "agreed");
            if (a == null) return Api.fail("该面对面订单已失效");
            JsonArray imgs = new JsonArray();
            for (int i = 0; r.p("imagelist[" + i + "]") != null; i++) imgs.add(r.p("imagelist[" + i + "]"));
            a.addProperty("status", "refused");
            a.addProperty("description", String.valueOf(r.p("description")));
            a.add("images", imgs);
            JsonObject o = s.db.find("orders", "id", s(f, "order_id"));
            o.addProperty("face_refused", (int) d(o, "face_refused") + 1);
            if (d(o, "face_refused") >= 3) closeOffer(s, f);
            else f.addProperty("status", "wait");
            push(s, s(f, "user_id"), "app_user_refuse_applay2", null);
            return Api.ok("已提交车辆损坏反馈，本次不用车", "ok");
        });
        on(s, "/facetouse/cancelwithmoney", (r, u) -> {
            JsonObject f = s.db.find("faces", "id", String.valueOf(r.p("face_car_id")));
            JsonObject a = f == null || !s(f, "status").equals("agreed") ? null
                    : apply(f, String.valueOf(r.p("face_user_id")), "agreed");
            if (a == null) return Api.fail("该面对面订单已失效");
            boolean returner = s(f, "user_id").equals(s(u, "id"));
            if (!returner && !s(a, "user_id").equals(s(u, "id"))) return Api.fail("该面对面订单已失效");
            double fee = d(car(s, s(f, "car_id")), "price4");
            s.db.addBill(u, "7", -fee, "面对面用车违约");
            a.addProperty("status", "cancelled");
            if (returner) {
                closeOffer(s, f);
                push(s, s(a, "user_id"), "app_cancel_withmoney", null);
            } else {
                f.addProperty("status", "wait");
                push(s, s(f, "user_id"), "app_cancel_withmoney2", null);
            }
            return Api.ok(null, "取消成功，已扣除违约金" + Api.money(fee) + "元");
        });
    }
}
