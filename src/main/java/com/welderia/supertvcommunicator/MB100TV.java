package com.welderia.supertvcommunicator;

/**
 * A TV found through DIAL (SSDP and its device description). Its description names no command
 * port, so commands go to DIAL_COMMAND_PORT.
 */
public class MB100TV extends TV {
    public static final int DIAL_COMMAND_PORT = 4950;

    private final boolean dial2;
    private String dialVersion;
    private String quiUI;
    private String psid;
    private String verificationKey;
    /** The DIAL Application-URL header of its description, or null. */
    private String appsUrl;
    /** The MAC the TV answers on (ARP), used to wake it; the description's mac when ARP has none. */
    public String activeMAC;

    public MB100TV(boolean dial2) {
        this.dial2 = dial2;
        setPort(DIAL_COMMAND_PORT);
    }

    public String getDialVersion() { return dialVersion; }
    public void setDialVersion(String dialVersion) { this.dialVersion = dialVersion; }
    public void setQuiUI(String quiUI) { this.quiUI = quiUI; }
    public void setPsid(String psid) { this.psid = psid; }
    public void setVerificationKey(String verificationKey) { this.verificationKey = verificationKey; }
    public String getAppsUrl() { return appsUrl; }
    public void setAppsUrl(String appsUrl) { this.appsUrl = appsUrl; }
}
