// Stand-in for the app's backend: finding and renting cars at stations, the order in use (doors, find, cancel),
// returning at a station, the trip lists and paying an order. Face-to-face hand-over is in FaceCalls.
package stubserver;

import static stubserver.Api.array;
import static stubserver.Api.s;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class CarCalls {
    private CarCalls() {}

    /** Routes a call that needs the token's user. */
    static void on(StubServer s, String path, Api.UserCall c) { s.route(path, Api.user(c)); }

    static double d(JsonObject o, String f) { return num(s(o, f), 0); }

    static double num(String v, double def) {
        try {
            return v == null || v.isEmpty() ? def : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static List<JsonObject> all(StubServer s, String list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.db.list(list)) out.add(e.getAsJsonObject());
        return out;
    }

    static <T> List<T> page(Req r, List<T> l) {
        int size = (int) num(r.p("size"), 10), from = ((int) num(r.p("page"), 1) - 1) * size;
        return from >= l.size() || from < 0 ? List.of() : l.subList(from, Math.min(l.size(), from + size));
    }

    /** Distance in km from the sent point (points = longitude, points2 = latitude); 0 when none was sent. */
    static double dist(Req r, JsonObject o) {
        double lng = num(r.p("points"), Double.NaN), lat = num(r.p("points2"), Double.NaN);
        return Double.isNaN(lng) || Double.isNaN(lat) ? 0 : Api.km(lng, lat, d(o, "points"), d(o, "points2"));
    }

    static JsonObject car(StubServer s, String id) { return s.db.find("cars", "id", id); }

    /** A car as the screens read it; road2 is the remaining range in units of 100 m. */
    static JsonObject carView(JsonObject c) {
        JsonObject v = new JsonObject();
        v.addProperty("id", s(c, "id"));
        v.addProperty("user_id", s(c, "owner_id").isEmpty() ? "0" : s(c, "owner_id"));
        for (String f : new String[] {"image", "model", "site", "points", "points2", "dot_id"}) v.addProperty(f, s(c, f));
        v.addProperty("type", s(c, "name"));
        v.addProperty("brand_num", s(c, "plate"));
        v.addProperty("power", s(c, "battery"));
        v.addProperty("road2", String.valueOf(Math.round(d(c, "mileage") * 10)));
        for (String f : new String[] {"price", "price2", "price3", "price4"}) v.addProperty(f, Api.money(d(c, f)));
        return v;
    }

    static JsonObject stationView(Req r, JsonObject st) {
        JsonObject v = new JsonObject();
        for (String f : new String[] {"id", "name", "area", "points", "points2", "parking"}) v.addProperty(f, s(st, f));
        v.addProperty("distance", Api.money(dist(r, st)));
        return v;
    }

    /** The user's order of that id in one of the given states, or null. */
    static JsonObject order(StubServer s, JsonObject u, String id, String... states) {
        JsonObject o = s.db.find("orders", "id", id == null ? "" : id);
        if (o == null || !s(o, "user_id").equals(s(u, "id"))) return null;
        return states.length == 0 || List.of(states).contains(s(o, "status")) ? o : null;
    }

    static JsonObject current(StubServer s, JsonObject u) {
        JsonObject cur = null;
        for (JsonObject o : all(s, "orders"))
            if (s(o, "user_id").equals(s(u, "id")) && List.of("inuse", "unpaid").contains(s(o, "status"))) cur = o;
        return cur;
    }

    static long secs(JsonObject o) {
        long end = (long) d(o, "end_time");
        return ((end > 0 ? end : System.currentTimeMillis()) - (long) d(o, "start_time")) / 1000;
    }

    /** Driven distance in units of 100 m: from where the order started to where the car is (or was left). */
    static double distance(StubServer s, JsonObject o) {
        if (!s(o, "status").equals("inuse")) return d(o, "distance");
        JsonObject c = car(s, s(o, "car_id"));
        return Math.round(Api.km(d(o, "points"), d(o, "points2"), d(c, "points"), d(c, "points2")) * 100) / 10.0;
    }

    /** km × price + minutes after the first 10 × price2 + the deductible waiver. */
    static double fee(StubServer s, JsonObject o) {
        if (!s(o, "status").equals("inuse")) return d(o, "total_fee");
        double f = distance(s, o) / 10 * d(o, "price") + Math.max(0, secs(o) / 60 - 10) * d(o, "price2") + d(o, "safe_price");
        return Math.round(f * 100) / 100.0;
    }

    static JsonObject orderView(StubServer s, JsonObject o) {
        JsonObject c = car(s, s(o, "car_id")), v = new JsonObject();
        v.addProperty("id", s(o, "id"));
        v.addProperty("order_id", s(o, "id"));
        v.addProperty("order_sn", s(o, "order_sn"));
        v.addProperty("status_name", s(o, "status").equals("unpaid") ? "no_settlement" : s(o, "status"));
        v.addProperty("status_code", s(o, "status").equals("cancelled") ? "2" : "1");
        v.addProperty("vin", s(c, "vin"));
        v.addProperty("blue_name", s(c, "blue_name"));
        v.addProperty("car_status", s(o, "car_status"));
        v.addProperty("total_distance", String.valueOf(distance(s, o)));
        v.addProperty("total_time", secs(o));
        v.addProperty("created_time", (long) d(o, "start_time") / 1000);
        v.addProperty("updated_time", ((long) d(o, "end_time") > 0 ? (long) d(o, "end_time") : System.currentTimeMillis()) / 1000);
        for (String f : new String[] {"price", "price2", "safe_price"}) v.addProperty(f, Api.money(d(o, f)));
        v.addProperty("total_fee", Api.money(fee(s, o)));
        v.add("car", carView(c));
        return v;
    }

    /** Starts an order for the user with the car where the car stands. */
    static JsonObject newOrder(StubServer s, JsonObject u, JsonObject c, String price3) {
        JsonObject o = new JsonObject();
        String id = s.db.nextId("orders");
        long now = System.currentTimeMillis();
        o.addProperty("id", id);
        o.addProperty("order_sn", "SC" + now + id);
        o.addProperty("user_id", s(u, "id"));
        o.addProperty("car_id", s(c, "id"));
        o.addProperty("status", "inuse");
        o.addProperty("start_time", now);
        o.addProperty("end_time", 0);
        o.addProperty("distance", 0);
        o.addProperty("total_fee", 0);
        o.addProperty("safe_price", num(price3, 0));
        o.addProperty("price", d(c, "price"));
        o.addProperty("price2", d(c, "price2"));
        o.addProperty("points", d(c, "points"));
        o.addProperty("points2", d(c, "points2"));
        o.addProperty("dot_id", s(c, "dot_id"));
        o.addProperty("car_status", "0");
        o.addProperty("face_refused", 0);
        s.db.list("orders").add(o);
        c.addProperty("state", "inuse");
        c.addProperty("dot_id", "");
        return o;
    }

    /** Leaves the car at the point and ends the order unpaid with its distance and fee. */
    static void endOrder(StubServer s, JsonObject o, double lng, double lat) {
        JsonObject c = car(s, s(o, "car_id"));
        c.addProperty("points", lng);
        c.addProperty("points2", lat);
        double dist = distance(s, o);
        o.addProperty("end_time", System.currentTimeMillis());
        o.addProperty("distance", dist);
        o.addProperty("total_fee", fee(s, o));
        o.addProperty("status", "unpaid");
        c.addProperty("mileage", Math.max(0, Math.round(d(c, "mileage") - dist / 10)));
    }

    static void push(StubServer s, String userId, String type, JsonObject data) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        if (data != null) m.add("data", data);
        s.push(userId, m);
    }


    static void register(StubServer s) {
        on(s, "/usecar/opone", (r, u) -> {
            List<JsonObject> st = new ArrayList<>(all(s, "stations"));
            st.removeIf(x -> dist(r, x) > num(r.p("distance2"), Double.MAX_VALUE));
            st.sort(Comparator.comparingDouble(x -> dist(r, x)));
            if (st.isEmpty()) return Api.fail("附近暂无网点");
            List<JsonObject> cars = new ArrayList<>(all(s, "cars"));
            cars.removeIf(c -> !s(c, "state").equals("idle") || s(c, "dot_id").isEmpty()
                    || dist(r, c) > num(r.p("distance"), Double.MAX_VALUE));
            cars.sort(Comparator.comparingDouble(c -> dist(r, c)));
            JsonObject in = new JsonObject(), data = new JsonObject();
            in.add("dot_info", stationView(r, st.get(0)));
            in.add("list", array(page(r, cars).stream().map(CarCalls::carView).toList()));
            data.add("data", in);
            return Api.ok(data, "ok");
        });
        on(s, "/usecar/getcars", (r, u) -> {
            List<JsonObject> cars = new ArrayList<>(all(s, "cars"));
            cars.removeIf(c -> !s(c, "state").equals("idle") || !s(c, "dot_id").equals(r.p("dot_id")));
            return Api.ok(array(page(r, cars).stream().map(CarCalls::carView).toList()), "ok");
        });
        on(s, "/usecar/step1", (r, u) -> {
            JsonObject c = car(s, r.p("car_id"));
            if (c == null || !s(c, "state").equals("idle")) return Api.fail("该车辆暂不可用");
            return Api.ok(carView(c), "ok");
        });
        on(s, "/usecar/step2", (r, u) -> {
            JsonObject c = car(s, r.p("car_id"));
            if (c == null || !s(c, "state").equals("idle")) return Api.fail("该车辆暂不可用");
            if (current(s, u) != null) return Api.fail("您有未完成的订单");
            JsonObject data = new JsonObject();
            data.addProperty("order_id", s(newOrder(s, u, c, r.p("price3")), "id"));
            return Api.ok(data, "下单成功");
        });
        on(s, "/order/getorderinfo", (r, u) -> {
            JsonObject o = order(s, u, r.p("order_id"));
            return o == null ? Api.fail("订单不存在") : Api.ok(orderView(s, o), "ok");
        });
        on(s, "/msg/door", (r, u) -> {
            JsonObject o = order(s, u, r.p("order_id"), "inuse");
            if (o == null) return Api.fail("订单不在用车中");
            boolean open = "1".equals(r.p("type"));
            car(s, s(o, "car_id")).addProperty("door", open ? "1" : "0");
            if (open) o.addProperty("car_status", "1");
            return Api.ok(null, open ? "开锁成功" : "关锁成功");
        });
        on(s, "/msg/find", (r, u) -> order(s, u, r.p("order_id"), "inuse") == null
                ? Api.fail("订单不在用车中") : Api.ok(null, "寻车成功"));
        on(s, "/usecar/ordercancel", (r, u) -> {
            JsonObject o = order(s, u, r.p("order_id"), "inuse");
            if (o == null || s(o, "car_status").equals("1")) return Api.fail("该订单不能取消");
            return Api.ok(Api.money(d(car(s, s(o, "car_id")), "price4")), "ok");
        });
        on(s, "/usecar/confirmcancel", (r, u) -> {
            JsonObject o = order(s, u, r.p("order_id"), "inuse");
            if (o == null || s(o, "car_status").equals("1")) return Api.fail("该订单不能取消");
            JsonObject c = car(s, s(o, "car_id"));
            if (s(c, "state").equals("face")) return Api.fail("请先取消面对面还车");
            double f = d(c, "price4");
            o.addProperty("status", "cancelled");
            o.addProperty("end_time", System.currentTimeMillis());
            o.addProperty("total_fee", f);
            s.db.addBill(u, "2", -f, "取消订单");
            u.addProperty("cancel_today", (int) d(u, "cancel_today") + 1);
            c.addProperty("state", "idle");
            c.addProperty("dot_id", s(o, "dot_id"));
            return Api.ok(null, "订单取消成功");
        });
        on(s, "/usecar/backcar", (r, u) -> {
            JsonObject o = order(s, u, r.p("order_id"), "inuse");
            if (o == null) return Api.fail("订单不在用车中");
            List<JsonObject> st = new ArrayList<>(all(s, "stations"));
            st.removeIf(x -> dist(r, x) > num(r.p("distance"), Double.MAX_VALUE));
            st.sort(Comparator.comparingDouble(x -> dist(r, x)));
            JsonObject c = car(s, s(o, "car_id"));
            String door = s(c, "door").equals("1") ? "1" : "0";
            JsonObject info = new JsonObject(), data = new JsonObject();
            info.addProperty("lock_stu", door);
            info.addProperty("car_lock_stu", door);
            info.addProperty("fire", s(c, "fire"));
            info.addProperty("door_stu", s(c, "door_stu"));
            data.add("dotList", array(page(r, st).stream().map(x -> stationView(r, x)).toList()));
            data.add("order_info", info);
            return Api.ok(data, "ok");
        });
        on(s, "/usecar/confirmbackcar", (r, u) -> {
            JsonObject o = order(s, u, r.p("order_id"), "inuse");
            if (o == null) return Api.fail("订单不在用车中");
            JsonObject c = car(s, s(o, "car_id"));
            if (s(c, "state").equals("face")) return Api.fail("请先取消面对面还车");
            if (!s(c, "vin").equals(r.p("client_id"))) return Api.fail("二维码与所用车辆不符");
            JsonObject st = all(s, "stations").stream().min(Comparator.comparingDouble(x -> dist(r, x))).orElse(null);
            if (st == null) return Api.fail("附近暂无网点");
            endOrder(s, o, d(st, "points"), d(st, "points2"));
            c.addProperty("state", "idle");
            c.addProperty("dot_id", s(st, "id"));
            c.addProperty("door", "0");
            return Api.ok(null, "还车成功");
        });
        on(s, "/usecar/orderpay", (r, u) -> {
            JsonObject o = order(s, u, r.p("order_id"), "unpaid");
            if (o == null) return Api.fail("订单无需支付");
            double f = d(o, "total_fee");
            if (d(u, "balance") < f) return Api.fail("余额不足，请先充值");
            s.db.addBill(u, "2", -f, "订单支付");
            o.addProperty("status", "paid");
            return Api.ok(null, "支付成功");
        });
        on(s, "/useractive/road", (r, u) -> {
            if ("0".equals(r.p("type"))) {
                JsonObject o = current(s, u), none = new JsonObject();
                none.addProperty("status_name", "none");
                return Api.ok(o == null ? none : orderView(s, o), "ok");
            }
            List<JsonObject> done = new ArrayList<>(all(s, "orders"));
            done.removeIf(o -> !s(o, "user_id").equals(s(u, "id")) || !List.of("paid", "cancelled").contains(s(o, "status")));
            done.sort(Comparator.comparingDouble(o -> -d(o, "start_time")));
            return Api.ok(array(page(r, done).stream().map(o -> orderView(s, o)).toList()), "ok");
        });
        FaceCalls.register(s);
    }
}
