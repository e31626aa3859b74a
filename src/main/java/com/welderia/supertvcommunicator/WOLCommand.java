package com.welderia.supertvcommunicator;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wakes a TV that is off: a Wake-on-LAN magic packet (6 x 0xFF, then the MAC 16 times) sent by
 * UDP broadcast to 255.255.255.255:9. The Java system property smartcenter.tv.wol ("host" or
 * "host:port") sends it elsewhere, e.g. 127.0.0.1:port for runs and tests. Needs no current TV.
 */
public class WOLCommand extends BaseCommand {
    private final String mac;

    /** ip is the TV's last address, kept for the log; the packet goes to the broadcast target. */
    public WOLCommand(String mac, String ip) {
        super("WOL " + mac, "WOL " + mac + " " + ip);
        this.mac = mac;
    }

    @Override
    String exchange(VSSuperTVCommunicator communicator) throws IOException {
        String[] hex = mac.split("[:-]");
        if (hex.length != 6) throw new IOException("Not a MAC address: " + mac);
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) packet[i] = (byte) 0xff;
        for (int i = 6; i < packet.length; i++) packet[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
        String[] target = System.getProperty("smartcenter.tv.wol", "255.255.255.255:9").split(":");
        int port = target.length > 1 ? Integer.parseInt(target[1]) : 9;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(target[0]), port));
        }
        return null;
    }
}
