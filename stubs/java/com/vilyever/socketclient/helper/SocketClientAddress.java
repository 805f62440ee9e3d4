// Stand-in for com.vilyever.socketclient.helper.SocketClientAddress: that socket library is not served here.
// The screens only construct this address and use nothing of it, so it keeps nothing.
package com.vilyever.socketclient.helper;

public class SocketClientAddress {

    public SocketClientAddress(String remoteIP, int remotePort) {
    }
}
