package com.welderia.supertvcommunicator;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** The phone's own IPv4 address on the local network and that network's broadcast address. */
final class NetworkAddresses {
    private NetworkAddresses() {
    }

    /** The first IPv4 address of an interface that is up and not loopback, or null. */
    static InetAddress getLocalAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The broadcast address of the network holding localAddress, or null. The Java system property
     * smartcenter.tv.broadcast, when set, gives it instead (e.g. 127.0.0.1 for runs and tests).
     */
    static InetAddress getBroadcastAddress(InetAddress localAddress) {
        try {
            String setting = System.getProperty("smartcenter.tv.broadcast");
            if (setting != null) return InetAddress.getByName(setting);
            NetworkInterface ni = localAddress == null ? null : NetworkInterface.getByInetAddress(localAddress);
            if (ni == null) return null;
            for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                if (localAddress.equals(address.getAddress())) return address.getBroadcast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
