package com.vv.monetizationsdk.interfaces;

import android.app.Activity;

/** A campaign (ad) requested through RPSDK. */
public interface AdCampaign {
    /** Frees the campaign and its view. */
    void destroy(Activity activity);
}
