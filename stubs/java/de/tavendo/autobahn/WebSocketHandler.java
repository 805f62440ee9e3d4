// Stand-in for autobahn's de.tavendo.autobahn.WebSocketHandler: the autobahn library is not served here.
// The screens subclass it and call super on each of these; every callback arrives on the main thread.
package de.tavendo.autobahn;

public class WebSocketHandler {

    public void onOpen() {
    }

    /** code: 1 closed normally, 2 could not connect, 3 connection lost, 5 internal error. */
    public void onClose(int code, String reason) {
    }

    public void onTextMessage(String payload) {
    }
}
