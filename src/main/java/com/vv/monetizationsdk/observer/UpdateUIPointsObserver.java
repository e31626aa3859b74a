package com.vv.monetizationsdk.observer;

import java.util.Observable;

/** Tells the SDK's screens that the points stored in the "existedPoints" preferences may have changed. */
public class UpdateUIPointsObserver extends Observable {
    private static final UpdateUIPointsObserver instance = new UpdateUIPointsObserver();

    public static UpdateUIPointsObserver getInstance() {
        return instance;
    }

    public void updateUIPoints(Object data) {
        setChanged();
        notifyObservers(data);
    }
}
