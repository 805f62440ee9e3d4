// Stand-in for the app's backend: one request's parameters (query string and form body) and its user.
package stubserver;

import com.google.gson.JsonObject;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Req {
    public final StubServer server;
    private final Map<String, List<String>> params = new LinkedHashMap<>();

    Req(StubServer server, String query, String body) {
        this.server = server;
        parse(query);
        parse(body);
    }

    private void parse(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = dec(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : dec(pair.substring(i + 1));
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    public String p(String name) {
        List<String> v = params.get(name);
        return v == null ? null : v.get(0);
    }

    public String[] all(String name) {
        return params.getOrDefault(name, List.of()).toArray(new String[0]);
    }

    public JsonObject user() {
        String t = p("token");
        return t == null || t.isEmpty() ? null : server.db.find("users", "token", t);
    }
}
