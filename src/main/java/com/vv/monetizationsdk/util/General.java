package com.vv.monetizationsdk.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.vv.monetizationsdk.db.DatabaseManager;
import com.vv.monetizationsdk.services.CampaignService;

/**
 * The SDK's Application base class: holds the SDK's campaign store, the device values sent with
 * each campaign log, and starts the SDK's background service.
 */
public class General extends Application {
    private static final String TAG = General.class.getName();
    private static General instance;

    /** Seconds between two runs of the campaign log sync and the video download pass. */
    public static long serviceUpdateInterval = 7200;
    /** Whether the SDK's own debug logs (campaign id "3625") are synced too. */
    public static boolean syncLogData = false;
    public static boolean isPushedAttentionNotif = false;

    private DatabaseManager dbManager;

    public static General app() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            startService(new Intent(this, CampaignService.class));
        } catch (IllegalStateException e) {
            // Android 8+ refuses background starts when the process was started in the background.
            Log.w(TAG, "CampaignService not started: " + e);
        }
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public synchronized DatabaseManager getDbManager() {
        if (dbManager == null) {
            dbManager = new DatabaseManager(getContext());
        }
        return dbManager;
    }

    /** The secret the campaign server gave this install; kept in the "General" preferences. */
    public String getToken() {
        return getSharedPreferences("General", MODE_PRIVATE).getString("token", "");
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** MCC+MNC of the registered network, "" when there is none. */
    public String getCurrentNetworkOperator() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getNetworkOperator() == null ? "" : tm.getNetworkOperator();
    }

    public int getCurrentCellLocationCid() {
        GsmCellLocation location = gsmCellLocation();
        return location == null ? -1 : location.getCid();
    }

    public int getCurrentCellLocationLac() {
        GsmCellLocation location = gsmCellLocation();
        return location == null ? -1 : location.getLac();
    }

    private GsmCellLocation gsmCellLocation() {
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            Object location = tm == null ? null : tm.getCellLocation();
            return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
        } catch (SecurityException e) {
            // No location permission: the cell is unknown.
            return null;
        }
    }

    /** The experience points the server grants for an action, as stored in the "existedPoints" preferences. */
    public int getExpPoint(String action) {
        return getSharedPreferences("existedPoints", MODE_PRIVATE).getInt("expPoint_" + action, 0);
    }
}
