package com.welderia.supertvcommunicator;

/** A TV for showing the app without one; its MAC as DLNA names it. */
public class DemoTV extends TV {
    /** "aa:bb:cc:dd:ee:ff" -> "AABBCCDDEEFF". */
    public String getMacAddressDLNAFormat() {
        return getMacAddress() == null ? null : getMacAddress().replace(":", "").toUpperCase();
    }
}
