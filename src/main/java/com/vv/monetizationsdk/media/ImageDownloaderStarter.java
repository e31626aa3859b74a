/*
 * Polls the campaign database and downloads the image of each campaign whose image status is "0",
 * one at a time, for the life of the given service. Each pass builds a new DatabaseManager from
 * the service's application context, fetches every campaign and hands each pending one to
 * ImageMediaDownloader. After each download it waits 15 minutes, and after a full pass it waits an
 * hour, then repeats forever.
 */
package com.vv.monetizationsdk.media;

import android.app.Service;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vv.monetizationsdk.db.CampaignDetailsDTO;
import com.vv.monetizationsdk.db.DatabaseManager;
import com.vv.monetizationsdk.util.General;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ImageDownloaderStarter implements Runnable {
    private static final String TAG = ImageDownloaderStarter.class.getName();
    /**
     * Replaced on every pass, so it holds only the most recent fetch.
     */
    private List<CampaignDetailsDTO> campaigns;
    private Service service;
    private DatabaseManager dbManager;

    public ImageDownloaderStarter(Service service) {
        this.service = service;
    }

    @Override
    public void run() {

        final long FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5);
        final long FIFTEEN_MINUTES = TimeUnit.MINUTES.toMillis(15);

        while (true) {
            // The cast requires the application class to be General; any other class throws
            // ClassCastException, which ends this loop and the thread.
            General app = (General) this.service.getApplicationContext();
            dbManager = new DatabaseManager(app.getContext());
            campaigns = dbManager.fetchCampaignDetails();
            Log.d(TAG, "Service 5(5m) - Image downloader service checking... : " + campaigns.toString());
            if (campaigns.size() > 0) {
                for (int i = 0; i < campaigns.size(); i++) {
                    Log.d(TAG, "Service 5(1m) - Image downloader service found an image to donwload(per 1 minute)");
                    // Only the exact status "0", after trimming surrounding spaces, starts a
                    // download.
                    if (campaigns.get(i).getImageDownloadStatus().trim().equals("0")) {
                        ImageMediaDownloader downloader = new ImageMediaDownloader(campaigns.get(i), service);
                        downloader.downloadMedia();
                        try {
                            // The pause follows every started download, so with 3 pending images
                            // one pass lasts 3 × 15 + 60 = 105 minutes.
                            Thread.sleep(FIFTEEN_MINUTES);
                        } catch (InterruptedException e) {
                            // The interrupt is recorded and the loop carries on, so an interrupt
                            // does not stop this thread.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                }
            }
            try {
                // 5 minutes × 12 gives 3,600,000 ms, one hour between passes.
                Thread.sleep(FIVE_MINUTES * 12);
            } catch (InterruptedException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }
}
