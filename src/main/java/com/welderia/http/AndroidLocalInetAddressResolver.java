package com.welderia.http;

import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The phone's address on the Wi-Fi network, where the TV can reach the media server.
 */
public class AndroidLocalInetAddressResolver {
    private final WifiManager wifiManager;

    public AndroidLocalInetAddressResolver(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /** Wi-Fi's IPv4 address (an int in network order, lowest byte first); 0.0.0.0 without Wi-Fi. */
    public InetAddress getLocalInetAddress() {
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
