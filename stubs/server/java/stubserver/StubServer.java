// Stand-in for the app's backend: the HTTP API (<host>/api/...), the images it serves (/img/...) and the
// WebSocket push channel, on 127.0.0.1, with its data in memory (seeded from stubs/server/seed.json).
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class StubServer {
    public Db db;
    private final Map<String, Handler> routes = new HashMap<>();
    /** For tests: path (as "/user/msg") -> the raw body it answers instead; "" drops the connection. */
    public final Map<String, String> broken = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> sockets = new ConcurrentHashMap<>(); // socket -> client_id
    private final Map<String, String> bound = new ConcurrentHashMap<>();      // client_id -> user id
    private final AtomicInteger counter = new AtomicInteger();
    private final CountDownLatch wsStarted = new CountDownLatch(1);
    private final HttpServer http;
    private final WebSocketServer ws;

    public StubServer(int httpPort, int wsPort) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        http.setExecutor(Executors.newSingleThreadExecutor());
        http.createContext("/", this::serve);
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", wsPort)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake hs) {
                String id = "c" + counter.incrementAndGet();
                sockets.put(conn, id);
                JsonObject m = new JsonObject();
                m.addProperty("type", "init");
                m.addProperty("client_id", id);
                conn.send(m.toString());
            }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                String id = sockets.remove(conn);
                if (id != null) bound.remove(id);
            }
            @Override public void onMessage(WebSocket conn, String message) {}
            @Override public void onError(WebSocket conn, Exception ex) {}
            @Override public void onStart() { wsStarted.countDown(); }
        };
        ws.setReuseAddr(true);
        AccountCalls.register(this);
        ListCalls.register(this);
        CarCalls.register(this);
    }

    public StubServer start() throws Exception {
        reset();
        http.start();
        ws.start();
        wsStarted.await();
        return this;
    }

    /** (Re)loads the state from the seed file. */
    public void reset() throws IOException {
        Path seed = Path.of(System.getProperty("stub.seed", "stubs/server/seed.json"));
        broken.clear();
        db = new Db(JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public void stop() {
        http.stop(0);
        try {
            ws.stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int wsPort() { return ws.getPort(); }

    public String host() { return "http://127.0.0.1:" + httpPort() + "/api"; }

    public String socket() { return "ws://127.0.0.1:" + wsPort(); }

    public void route(String path, Handler h) { routes.put(path, h); }

    /** Ties a client's socket (from the init message) to a user; false if no such socket is open. */
    boolean bind(String clientId, String userId) {
        if (!sockets.containsValue(clientId)) return false;
        bound.put(clientId, userId);
        return true;
    }

    public void push(String userId, JsonObject message) {
        sockets.forEach((conn, id) -> {
            if (userId.equals(bound.get(id)) && conn.isOpen()) conn.send(message.toString());
        });
    }

    public String storeImage(byte[] bytes, String ext) {
        String name = images.size() + 1 + "." + ext;
        images.put(name, bytes);
        return "127.0.0.1:" + httpPort() + "/img/" + name;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/img/") && images.containsKey(path.substring(5))) {
            out = images.get(path.substring(5));
            type = path.endsWith(".png") ? "image/png" : "image/jpeg";
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Handler h = path.startsWith("/api/") ? routes.get(path.substring(4)) : null;
            String fault = path.startsWith("/api/") ? broken.get(path.substring(4)) : null;
            if ("".equals(fault)) {
                ex.close();
                return;
            }
            JsonObject answer;
            try {
                answer = fault != null ? null : h == null ? Api.fail("unknown") : h.handle(new Req(this, ex.getRequestURI().getRawQuery(), body));
            } catch (Exception e) {
                answer = Api.fail(String.valueOf(e));
            }
            out = (fault != null ? fault : answer.toString()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Starts on the ports given (default 0 = free ones) and prints host() and socket(), one a line. */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println(s.host());
        System.out.println(s.socket());
        Thread.currentThread().join();
    }
}
