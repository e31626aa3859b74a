package com.vv.monetizationsdk.interfaces;

import android.view.View;

/** What happens to a campaign requested through RPSDK. */
public interface OnCampaignEventListener {
    void onLoaded(String id, int type, View view);

    void onLoaded(String id, int type);

    void onRewarded(String id, int type);

    void onFailed(int errorCode);

    void onShown(String id, int type);

    void onClicked();
}
