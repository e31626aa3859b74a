/*
 * Polls every campaign through the shared database manager of General.app() and downloads the
 * ringtone of each one whose ringtone status is "0", for the life of the given service. Each
 * started download is followed by a 15-minute pause before the next campaign is checked, and each
 * full pass by a one-hour pause, in an endless loop. Unlike the image poller, it reuses one
 * database manager instead of building one per pass.
 */
package com.vv.monetizationsdk.media;

import android.app.Service;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vv.monetizationsdk.db.CampaignDetailsDTO;
import com.vv.monetizationsdk.util.General;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class RingtoneDownloaderStarter implements Runnable {
    private static final String TAG = RingtoneDownloaderStarter.class.getName();
    private List<CampaignDetailsDTO> campaigns;
    private Service service;

    public RingtoneDownloaderStarter(Service service) {
        this.service = service;
    }

    @Override
    public void run() {

        final long FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5);
        final long FIFTEEN_MINUTES = TimeUnit.MINUTES.toMillis(15);

        while (true) {
            // The list is fetched again on each pass, so status changes made elsewhere are seen by
            // the next pass.
            campaigns = General.app().getDbManager().fetchCampaignDetails();
            Log.d(TAG, "Service 4(5m) - Ringtone downloader service checking... : " + campaigns.toString());
            if (campaigns.size() > 0) {
                for (int i = 0; i < campaigns.size(); i++) {
                    Log.d(TAG, "Service 4(1m) - Ringtone downloader service found a ringtone to download");
                    // Only the exact status "0", after trimming, starts a download.
                    if (campaigns.get(i).getRingtoneDownloadStatus().trim().equals("0")) {
                        RingtoneMediaDownloader downloader = new RingtoneMediaDownloader(campaigns.get(i), service);
                        downloader.downloadMedia();
                        try {
                            // For example, two pending ringtones make one pass last 2 × 15 + 60 =
                            // 90 minutes.
                            Thread.sleep(FIFTEEN_MINUTES);
                        } catch (InterruptedException e) {
                            // The interrupt is recorded and ignored, so the loop keeps running.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                }
            }
            try {
                Thread.sleep(FIVE_MINUTES * 12);
            } catch (InterruptedException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }
}
