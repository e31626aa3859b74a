package com.vv.monetizationsdk.util;

import android.app.Activity;
import android.util.Log;

import com.vv.monetizationsdk.interfaces.AdCampaign;
import com.vv.monetizationsdk.interfaces.OnCampaignEventListener;

/**
 * Stand-in for the SDK's ad service (banner campaigns), which cannot be reached from this build:
 * every request is answered at once with onFailed(NO_FILL); no view is ever loaded or added.
 */
public class RPSDK {
    private static final String TAG = RPSDK.class.getName();
    /** No campaign to show. */
    public static final int NO_FILL = 3;

    public static AdCampaign initCampaignWithType(Activity activity, String campaignType, String adType, OnCampaignEventListener listener) {
        Log.d(TAG, "Campaign request " + campaignType + "/" + adType + ": no fill");
        listener.onFailed(NO_FILL);
        return a -> { };
    }
}
