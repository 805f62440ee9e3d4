// Stand-in for autobahn's de.tavendo.autobahn.WebSocketConnection: the autobahn library is not served here, so
// this hands on to org.java-websocket's client and calls the WebSocketHandler back on the main thread.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {

    private static final int CLOSE_NORMAL = 1;
    private static final int CLOSE_CANNOT_CONNECT = 2;
    private static final int CLOSE_CONNECTION_LOST = 3;
    private static final int CLOSE_INTERNAL_ERROR = 5;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Client client;

    public void connect(String wsUri, WebSocketHandler handler) throws WebSocketException {
        if (client != null) {
            throw new WebSocketException("already connected");
        }
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException e) {
            throw new WebSocketException("invalid WebSockets URI: " + e.getMessage());
        }
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
            throw new WebSocketException("unsupported scheme for WebSockets URI");
        }
        client = new Client(uri, handler);
        client.connect();
    }

    public void disconnect() {
        Client c = client;
        if (c != null) {
            c.closing = true;
            c.close();
        }
    }

    private class Client extends WebSocketClient {
        private final WebSocketHandler handler;
        private volatile boolean closing;
        private boolean opened;
        private Exception error;

        Client(URI uri, WebSocketHandler handler) {
            super(uri);
            this.handler = handler;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            opened = true;
            main.post(handler::onOpen);
        }

        @Override
        public void onMessage(final String message) {
            main.post(() -> handler.onTextMessage(message));
        }

        @Override
        public void onError(Exception ex) {
            error = ex;
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Only codes 1, 2, 3 and 5 come out of this stub; autobahn also reports a protocol
            // violation with code 4, which this stub never gives.
            final int tavendoCode;
            if (closing) {
                tavendoCode = CLOSE_NORMAL;
            } else if (!opened) {
                tavendoCode = CLOSE_CANNOT_CONNECT;
            } else if (error != null && !(error instanceof IOException)) {
                tavendoCode = CLOSE_INTERNAL_ERROR;
            } else if (code == CloseFrame.NORMAL) {
                tavendoCode = CLOSE_NORMAL;
            } else {
                tavendoCode = CLOSE_CONNECTION_LOST;
            }
            final String text = reason != null && !reason.isEmpty() ? reason
                    : error != null ? String.valueOf(error.getMessage()) : "close code " + code;
            if (client == this) {
                client = null;
            }
            main.post(() -> handler.onClose(tavendoCode, text));
        }
    }
}
