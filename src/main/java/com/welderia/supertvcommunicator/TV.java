package com.welderia.supertvcommunicator;

import java.nio.charset.Charset;

/**
 * A TV found on the network (TVDetector) or rebuilt from the stored TV row. Commands go to
 * ipAddress:port as text lines (see BaseCommand).
 */
public class TV {
    public enum BrowserType { ACCESS, OPERA }

    private int tvId;
    private String name;
    private String ipAddress;
    private int port;
    private String macAddress;
    private String modelName;
    private int softwareVersionCode;
    private boolean online;
    private boolean is3DActive;
    private BrowserType browserType;
    private boolean alexaEnabled;
    private String channelList;
    /** Whether Alexa has been registered for this TV, as the TV last told (TVEstablisher) or was told. */
    public boolean amazon_registered;

    /**
     * "3.62.17" -> 36217: major * 10000 + minor * 100 + patch; 0 when the text is no version.
     */
    public static int parseVersionCode(String version) {
        try {
            String[] parts = version.trim().split("\\.");
            int code = 0;
            for (int i = 0; i < 3; i++) {
                code = code * 100 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
            }
            return code;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The version token of a "vr_tv_query_rsp" reply, e.g. "V3.55.1", read as parseVersionCode does. */
    public static int parseQueryVersionCode(String token) {
        return parseVersionCode(token.replaceAll("[^0-9.]", ""));
    }

    /**
     * Whether the TV's keyboard input can take this character: any character but control
     * characters and half surrogate pairs, and, when a charset is named, one it can encode.
     */
    public boolean supportsUnicode(char c, String charsetName) {
        if (Character.isISOControl(c) || Character.isSurrogate(c)) return false;
        return charsetName == null || Charset.forName(charsetName).newEncoder().canEncode(c);
    }

    /**
     * Stores an app value on the TV (e.g. "AlexaRegistered") and sends it there as
     * "SET_APP_VALUE key|1" or "key|0".
     */
    public void setAppValue(String key, boolean value) {
        if ("AlexaRegistered".equals(key)) amazon_registered = value;
        BaseCommand command = new BaseCommand("SET_APP_VALUE " + key + "|" + (value ? "1" : "0")) {};
        command.sendToTV(command);
    }

    /** Reads the TV's app values, "key=value" pairs separated by ';' (the reply to GET_SPECIAL_PORTAL_APPS). */
    public void setSpecialPortalApps(String apps) {
        for (String pair : apps.split(";")) {
            String[] keyValue = pair.trim().split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals("AlexaRegistered")) {
                amazon_registered = keyValue[1].trim().equals("1");
            }
        }
    }

    /** The name to show: the TV's own name, or "Smart TV" when it gave none. */
    public String getDisplayName() {
        return (name == null || name.isEmpty() || name.equals("NULL")) ? "Smart TV" : name;
    }

    public void setTvId(int tvId) { this.tvId = tvId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    /** The TV's command port. */
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getMacAddress() { return macAddress; }
    public void setMacAddress(String macAddress) { this.macAddress = macAddress; }
    public String getModelName() { return modelName; }
    public void setModelName(String modelName) { this.modelName = modelName; }
    public int getSoftwareVersionCode() { return softwareVersionCode; }
    public void setSoftwareVersionCode(int softwareVersionCode) { this.softwareVersionCode = softwareVersionCode; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setIs3DActive(boolean is3DActive) { this.is3DActive = is3DActive; }
    public void setBrowserType(BrowserType browserType) { this.browserType = browserType; }
    public boolean getAlexaEnabled() { return alexaEnabled; }
    public void setAlexaEnabled(boolean alexaEnabled) { this.alexaEnabled = alexaEnabled; }
    /** The TV's channel list as its GET_ACTIVE_CHANNEL_LIST reply gives it (see parseGetActiveChannelListResponse). */
    public String getChannelList() { return channelList; }
    public void setChannelList(String channelList) { this.channelList = channelList; }
}
