package com.welderia.vsdlna;

/**
 * A UPnP MediaRenderer found on the network: its name and the control URLs of its AVTransport and
 * RenderingControl services.
 */
public class VSDevice {
    private final String udn;
    private final String friendlyName;
    private final String host;
    private final String avTransportUrl;
    private final String renderingControlUrl;

    public VSDevice(String udn, String friendlyName, String host, String avTransportUrl, String renderingControlUrl) {
        this.udn = udn;
        this.friendlyName = friendlyName;
        this.host = host;
        this.avTransportUrl = avTransportUrl;
        this.renderingControlUrl = renderingControlUrl;
    }

    public String getUdn() { return udn; }
    public String getFriendlyName() { return friendlyName; }
    /** The address the renderer answered from. */
    public String getHost() { return host; }
    public String getAvTransportUrl() { return avTransportUrl; }
    public String getRenderingControlUrl() { return renderingControlUrl; }

    @Override
    public String toString() {
        return friendlyName + " (" + host + ")";
    }
}
