// Stand-in for the app's backend: the JSON envelopes and small helpers its answers share.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class Api {
    private Api() {}

    public static JsonObject ok(Object data, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "200");
        o.addProperty("msg", msg);
        if (data instanceof JsonElement) o.add("data", (JsonElement) data);
        else if (data instanceof String) o.add("data", new JsonPrimitive((String) data));
        else if (data instanceof Number) o.add("data", new JsonPrimitive((Number) data));
        else if (data instanceof Boolean) o.add("data", new JsonPrimitive((Boolean) data));
        return o;
    }

    public static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", "400");
        o.addProperty("msg", msg);
        return o;
    }

    public static double km(double lng1, double lat1, double lng2, double lat2) {
        double a = Math.toRadians(lat1), b = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((b - a) / 2), 2)
                + Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    public static String money(double v) {
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    /** A call that needs the user of the sent token. */
    public interface UserCall {
        JsonObject handle(Req r, JsonObject user) throws Exception;
    }

    public static Handler user(UserCall c) {
        return r -> {
            JsonObject u = r.user();
            return u == null ? fail("请先登录") : c.handle(r, u);
        };
    }

    /** A field as text, "" when absent. */
    public static String s(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** The elements of a list that match, newest (last added) first. */
    public static List<JsonObject> where(Db db, String list, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.list(list)) if (p.test(e.getAsJsonObject())) out.add(0, e.getAsJsonObject());
        return out;
    }

    /** {"total":n,"list":[...]} holding page p("page") of size p("size") (defaults 1 and 10). */
    public static JsonObject page(Req r, List<JsonObject> items) {
        int page = r.p("page") == null ? 1 : Integer.parseInt(r.p("page")), size = r.p("size") == null ? 10 : Integer.parseInt(r.p("size"));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < items.size() && i < page * size; i++) list.add(items.get(i));
        JsonObject o = new JsonObject();
        o.addProperty("total", items.size());
        o.add("list", list);
        return o;
    }

    public static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    /** A new object with the named fields of o (as they are stored). */
    public static JsonObject pick(JsonObject o, String... fields) {
        JsonObject out = new JsonObject();
        for (String f : fields) out.add(f, o.has(f) ? o.get(f) : new JsonPrimitive(""));
        return out;
    }
}
