package com.welderia.supertvcommunicator;

/**
 * One channel of the TV's channel list (parseGetActiveChannelListResponse). The EPG id and logo
 * are not the TV's: they stay empty until the guide matches the channel.
 */
public class VSChannelFromTV {
    private final int serviceRSN;
    private final String name;
    private final int serviceHandle;
    private final int onID;
    private final int tsID;
    private final int sID;
    private final int type;
    private final String networkName;
    private final String mGnId = "";
    private final String mLogo = "";

    public VSChannelFromTV(int serviceRSN, String name, int serviceHandle, int onID, int tsID, int sID, int type,
                           String networkName) {
        this.serviceRSN = serviceRSN;
        this.name = name;
        this.serviceHandle = serviceHandle;
        this.onID = onID;
        this.tsID = tsID;
        this.sID = sID;
        this.type = type;
        this.networkName = networkName;
    }

    /** The channel's number on the TV. */
    public int getServiceRSN() { return serviceRSN; }
    public String getName() { return name; }
    public int getServiceHandle() { return serviceHandle; }
    public int getOnID() { return onID; }
    public int getTsID() { return tsID; }
    public int getsID() { return sID; }
    /** 1 = TV, 2 = radio. */
    public int getType() { return type; }
    public String getNetworkName() { return networkName; }
    public String getmGnId() { return mGnId; }
    public String getmLogo() { return mLogo; }
}
