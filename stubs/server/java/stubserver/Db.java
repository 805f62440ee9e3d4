// Stand-in for the app's backend database: the seed data (stubs/server/seed.json) held and changed in memory.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Db {
    public JsonObject root;

    Db(JsonObject root) {
        this.root = root;
    }

    public JsonArray list(String name) {
        if (!root.has(name)) root.add(name, new JsonArray());
        return root.getAsJsonArray(name);
    }

    public JsonObject find(String list, String field, String value) {
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) return o;
        }
        return null;
    }

    public String nextId(String list) {
        long max = 0;
        for (JsonElement e : list(list)) {
            try {
                max = Math.max(max, Long.parseLong(e.getAsJsonObject().get("id").getAsString()));
            } catch (RuntimeException ignored) {
            }
        }
        return String.valueOf(max + 1);
    }

    public void addBill(JsonObject user, String type, double amount, String note) {
        JsonObject b = new JsonObject();
        b.addProperty("id", nextId("bills"));
        b.addProperty("user_id", user.get("id").getAsString());
        b.addProperty("type", type);
        b.addProperty("money", (amount > 0 ? "+" : "") + Api.money(amount));
        b.addProperty("note", note);
        b.addProperty("create_time", now());
        list("bills").add(b);
        user.addProperty("balance", Math.round((user.get("balance").getAsDouble() + amount) * 100) / 100.0);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
