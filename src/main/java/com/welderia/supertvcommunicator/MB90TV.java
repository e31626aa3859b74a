package com.welderia.supertvcommunicator;

/** A TV that answers the "vr_query_tv_version_782" UDP query with its command port. */
public class MB90TV extends TV {
    private int statusPort;
    /** The whole "vr_tv_query_rsp ..." reply it was found by. */
    private String rawStringResponse;

    public void setStatusPort(int statusPort) { this.statusPort = statusPort; }
    public void setRawStringResponse(String rawStringResponse) { this.rawStringResponse = rawStringResponse; }
}
