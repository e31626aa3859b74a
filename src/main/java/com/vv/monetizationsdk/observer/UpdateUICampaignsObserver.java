package com.vv.monetizationsdk.observer;

import java.util.Observable;

/** Tells the SDK's screens that the stored campaigns changed. */
public class UpdateUICampaignsObserver extends Observable {
    private static final UpdateUICampaignsObserver instance = new UpdateUICampaignsObserver();

    public static UpdateUICampaignsObserver getInstance() {
        return instance;
    }

    public void updateUICampaigns(Object data) {
        setChanged();
        notifyObservers(data);
    }
}
