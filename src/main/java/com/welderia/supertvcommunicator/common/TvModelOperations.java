package com.welderia.supertvcommunicator.common;

import java.util.Locale;

/** Which TV models and names a brand's build may connect to (TVDetector's OEM and Toshiba checks). */
public class TvModelOperations {
    /** Models whose name starts "MB" followed by a number, e.g. MB90, MB110, MB211. */
    public boolean isTvSupported(String modelName) {
        return modelName.toUpperCase(Locale.ROOT).matches("MB\\d+.*");
    }

    /** For Toshiba builds: the DIAL models only, MB1xx and above. */
    public boolean isTvSupportedForToshiba(String modelName) {
        return isTvSupported(modelName) && modelName.toUpperCase(Locale.ROOT).matches("MB[1-9]\\d\\d.*");
    }

    /** Permitted for the brand when the TV reports a name (its description's default "NULL" means none). */
    public boolean isTvPermitted(String brand, String tvName) {
        return tvName != null && !tvName.equals("NULL");
    }
}
