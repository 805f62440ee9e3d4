// Stand-in for autobahn's de.tavendo.autobahn.WebSocketException: the autobahn library is not served here.
// Thrown by WebSocketConnection.connect when the address is bad or the connection is already open.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
