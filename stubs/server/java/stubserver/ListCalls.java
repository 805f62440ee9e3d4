// Stand-in for the app's backend: violations, messages, news, pages, franchise, the owner's cars and their income,
// and the station list.
package stubserver;

import static stubserver.Api.array;
import static stubserver.Api.fail;
import static stubserver.Api.ok;
import static stubserver.Api.pick;
import static stubserver.Api.s;
import static stubserver.Api.user;
import static stubserver.Api.where;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

final class ListCalls {
    private ListCalls() {}

    private static final String[] VIOLATION = {"id", "real_time", "brand_num", "area", "behavior", "deduct", "status"};

    static void register(StubServer s) {
        s.route("/brules/list", user((r, u) -> ok(Api.page(r, list(where(r.server.db, "violations",
                v -> mine(v, u) && s(v, "status").equals(r.p("type"))), v -> pick(v, VIOLATION))), "ok")));
        s.route("/brules/detail", user((r, u) -> {
            JsonObject v = own(r, u, "violations");
            if (v == null) return fail("违章记录不存在");
            JsonObject d = pick(v, VIOLATION);
            for (String f : new String[] {"created_time2", "price", "price2", "price3"}) d.add(f, v.get(f));
            return ok(d, "ok");
        }));
        s.route("/brules/pay", user(ListCalls::payViolation));
        s.route("/user/msg", user((r, u) -> ok(Api.page(r, list(where(r.server.db, "messages", m -> mine(m, u)),
                m -> pick(m, "id", "type", "created_time2", "content", "state"))), "ok")));
        s.route("/user/msginfo", user((r, u) -> {
            JsonObject m = own(r, u, "messages");
            if (m == null) return fail("消息不存在");
            m.addProperty("state", "1");
            return ok(pick(m, "id", "created_time2", "content"), "ok");
        }));
        s.route("/news/carousel", r -> ok(array(list(where(r.server.db, "news", n -> true), n -> pick(n, "id", "title"))), "ok"));
        s.route("/news/articleinfo", r -> {
            JsonObject n = r.server.db.find("news", "id", String.valueOf(r.p("id")));
            return n == null ? fail("文章不存在") : ok(pick(n, "id", "title", "body"), "ok");
        });
        s.route("/public/all", r -> {
            String page = s(r.server.db.root.getAsJsonObject("pages"), String.valueOf(r.p("type")));
            return page.isEmpty() ? fail("内容不存在") : ok(page, "ok");
        });
        s.route("/join/index", r -> ok(r.server.db.root.getAsJsonObject("join"), "ok"));
        s.route("/join/alliance", ListCalls::alliance);
        s.route("/mycar/list", user((r, u) -> ok(Api.page(r, list(where(r.server.db, "cars", c -> s(c, "owner_id").equals(s(u, "id"))),
                ListCalls::carRow)), "ok")));
        s.route("/mycar/infocar", user(ListCalls::infocar));
        s.route("/mycar/cardie", user(ListCalls::cardie));
        s.route("/mycar/dayin", user((r, u) -> income(r, u, t -> t.startsWith(day(new Date())))));
        s.route("/mycar/monthin", user((r, u) -> {
            Calendar now = Calendar.getInstance();
            int y = r.p("year") == null ? now.get(Calendar.YEAR) : Integer.parseInt(r.p("year"));
            int m = r.p("month") == null ? now.get(Calendar.MONTH) + 1 : Integer.parseInt(r.p("month"));
            return income(r, u, t -> t.startsWith(String.format("%04d-%02d", y, m)));
        }));
        s.route("/mycar/allin", user((r, u) -> income(r, u, t -> true)));
        s.route("/usecar/index", ListCalls::stations);
    }

    private static boolean mine(JsonObject o, JsonObject u) {
        return s(o, "user_id").equals(s(u, "id"));
    }

    /** The element of p("id") in the list if it is the user's. */
    private static JsonObject own(Req r, JsonObject u, String list) {
        JsonObject o = r.server.db.find(list, "id", String.valueOf(r.p("id")));
        return o != null && mine(o, u) ? o : null;
    }

    private static List<JsonObject> list(List<JsonObject> items, Function<JsonObject, JsonObject> row) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) out.add(row.apply(o));
        return out;
    }

    /** Pays the fine, the late fee and the service fee from the balance. */
    private static JsonObject payViolation(Req r, JsonObject u) {
        JsonObject v = own(r, u, "violations");
        if (v == null) return fail("违章记录不存在");
        if (!s(v, "status").equals("0")) return fail("该违章已处理");
        double sum = v.get("price").getAsDouble() + v.get("price2").getAsDouble() + v.get("price3").getAsDouble();
        if (u.get("balance").getAsDouble() < sum) return fail("余额不足，请先充值");
        r.server.db.addBill(u, "3", -sum, "违章付款 " + s(v, "brand_num"));
        v.addProperty("status", "1");
        return ok(null, "支付成功");
    }

    private static final String[] ALLIANCE = {"name", "phone", "leisure_time", "city_id", "cartype_id", "cartype_name",
            "cartype_price", "cartype_num", "plug_id", "plug_name", "plug_price", "plug_num", "package_name", "package_price",
            "package_num", "total_price"};

    private static JsonObject alliance(Req r) {
        if (r.p("name") == null || r.p("name").isEmpty() || r.p("phone") == null || r.p("phone").isEmpty())
            return fail("请填写姓名和电话");
        Db db = r.server.db;
        JsonObject a = new JsonObject();
        a.addProperty("id", db.nextId("alliances"));
        for (String f : ALLIANCE) a.addProperty(f, r.p(f) == null ? "" : r.p(f));
        a.addProperty("create_time", Db.now());
        db.list("alliances").add(a);
        return ok(null, "加盟申请已提交");
    }

    /** A car as the my-car list reads it (road2: remaining range in units of 100 m). */
    private static JsonObject carRow(JsonObject c) {
        JsonObject v = new JsonObject();
        v.addProperty("id", s(c, "id"));
        v.addProperty("cartypename", s(c, "name"));
        v.addProperty("brand_num", s(c, "plate"));
        v.addProperty("power", s(c, "battery"));
        v.addProperty("road2", String.valueOf(Math.round(c.get("mileage").getAsDouble() * 10)));
        v.addProperty("image", s(c, "image"));
        return v;
    }

    private static JsonObject ownCar(Req r, JsonObject u) {
        JsonObject c = r.server.db.find("cars", "id", String.valueOf(r.p("id")));
        return c != null && s(c, "owner_id").equals(s(u, "id")) ? c : null;
    }

    /** The car with its state and its totals over the trips made with it. */
    private static JsonObject infocar(Req r, JsonObject u) {
        JsonObject c = ownCar(r, u);
        if (c == null) return fail("车辆不存在");
        JsonObject d = carRow(c);
        d.remove("cartypename");
        d.addProperty("cartype_name", s(c, "name"));
        double dist = 0, fee = 0;
        long secs = 0;
        for (JsonObject o : where(r.server.db, "orders", o -> s(o, "car_id").equals(s(c, "id")) && s(o, "status").matches("unpaid|paid"))) {
            dist += o.get("distance").getAsDouble();
            fee += o.get("total_fee").getAsDouble();
            secs += (o.get("end_time").getAsLong() - o.get("start_time").getAsLong()) / 1000;
        }
        d.addProperty("total_distance", String.valueOf(dist));
        d.addProperty("total_time", String.valueOf(secs));
        d.addProperty("total_fee", Api.money(fee));
        d.addProperty("points", s(c, "points"));
        d.addProperty("points2", s(c, "points2"));
        String state = s(c, "state");
        d.addProperty("status", state.equals("idle") ? "0" : state.equals("offline") ? "3" : "1");
        d.addProperty("run_type", s(c, "run_type"));
        return ok(d, "ok");
    }

    /** Takes an idle car offline, or an offline one back online. */
    private static JsonObject cardie(Req r, JsonObject u) {
        JsonObject c = ownCar(r, u);
        if (c == null) return fail("车辆不存在");
        String state = s(c, "state");
        if (!state.equals("idle") && !state.equals("offline")) return fail("车辆使用中，不能上下线");
        c.addProperty("state", state.equals("idle") ? "offline" : "idle");
        return ok(null, state.equals("idle") ? "车辆已下线" : "车辆已上线");
    }

    private static String day(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    /**
     * The owner's income whose time matches: the recorded incomes and the paid trips made with the owner's cars,
     * newest first, paged.
     */
    private static JsonObject income(Req r, JsonObject u, Predicate<String> when) {
        Db db = r.server.db;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject i : where(db, "incomes", i -> mine(i, u)))
            rows.add(incomeRow(s(db.find("cars", "id", s(i, "car_id")), "plate"), s(i, "updated_time"), s(i, "money")));
        for (JsonObject o : where(db, "orders", o -> s(o, "status").equals("paid"))) {
            JsonObject c = db.find("cars", "id", s(o, "car_id"));
            if (c != null && s(c, "owner_id").equals(s(u, "id")))
                rows.add(incomeRow(s(c, "plate"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(o.get("end_time").getAsLong())),
                        Api.money(o.get("total_fee").getAsDouble())));
        }
        rows.removeIf(x -> !when.test(s(x, "updated_time")));
        rows.sort(Comparator.comparing((JsonObject x) -> s(x, "updated_time")).reversed());
        return ok(Api.page(r, rows), "ok");
    }

    private static JsonObject incomeRow(String plate, String time, String money) {
        JsonObject o = new JsonObject();
        o.addProperty("brand_num", plate);
        o.addProperty("updated_time", time);
        o.addProperty("money", money);
        return o;
    }

    /** Stations nearest the sent point (points = longitude, points2 = latitude) first, with distance in km. */
    private static JsonObject stations(Req r) {
        double lng = Double.parseDouble(String.valueOf(r.p("points"))), lat = Double.parseDouble(String.valueOf(r.p("points2")));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : r.server.db.list("stations")) {
            JsonObject st = e.getAsJsonObject(), v = pick(st, "id", "name", "area", "points", "points2");
            v.addProperty("distance", Api.money(Api.km(lng, lat, st.get("points").getAsDouble(), st.get("points2").getAsDouble())));
            rows.add(v);
        }
        rows.sort(Comparator.comparingDouble(v -> Double.parseDouble(s(v, "distance"))));
        return ok(array(rows), "ok");
    }
}
