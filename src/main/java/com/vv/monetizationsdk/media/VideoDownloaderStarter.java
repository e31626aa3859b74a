/*
 * Runs one download pass for video ad campaigns on behalf of the caller it was given. A pass
 * returns at once if the device is offline or if another pass already holds the static running
 * flag. Otherwise it downloads the videos still pending or, when none are pending, runs the
 * campaign step for campaigns already downloaded. It then saves the current db version if every
 * campaign is downloaded, runs six cleanup calls on the database manager, and records timing keys
 * in Crashlytics before clearing the flag.
 */
package com.vv.monetizationsdk.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vv.monetizationsdk.db.CampaignDetailsDTO;
import com.vv.monetizationsdk.services.CampaignChecker;
import com.vv.monetizationsdk.util.AppUtil;
import com.vv.monetizationsdk.util.General;
import com.vv.monetizationsdk.util.Util;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDownloaderStarter implements Runnable {

    private static final String TAG = VideoDownloaderStarter.class.getName();

    /**
     * This flag is shared by all instances, so at most one pass runs at a time across them.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * This is static so that a rejected pass can log which caller holds the current run. It keeps
     * a leading space and is never reset.
     */
    private static String recentCaller = "";
    private Context context;
    private String caller;

    public VideoDownloaderStarter(Context context, String caller) {
        this.context = context;
        this.caller = caller;

    }

    @Override
    public void run() {

        FirebaseCrashlytics fCrash = FirebaseCrashlytics.getInstance();
        Log.d(TAG, "VideoDownloaderStarter thread runs.");

        // This check comes before the flag is taken, so an offline call leaves running untouched.
        if ((!AppUtil.isOnline(context))) {
            fCrash.log("E/TAG: No internet connection. Exiting from VideoDownloaderStarter.run");
            return;
        }
        // compareAndSet claims the flag atomically, so of two passes that start together only one
        // sees false and goes on.
        if (!running.compareAndSet(false, true)) {
            fCrash.log("E/TAG: myCaller: " + caller + ". VideoDownloaderStarter is already in progress by a recent caller: " + recentCaller + ". Quiting.");
            return;
        }
        fCrash.setCustomKey("VideoDownloaderStarter_Runner", caller);
        recentCaller = " " + caller;
        long durationStart = System.currentTimeMillis();

        fCrash.log("E/TAG:   VideoDownloaderStarter run begins. Called by method: " + caller);
        Log.d(TAG, "VideoDownloaderStarter run begins. Called by method: " + caller + ". downloadSystem.");

        try {

            List<CampaignDetailsDTO> campaignDetailsListDownloaded = General.app().getDbManager().fetchCampaignDetailsDownloaded();
            fCrash.log("E/TAG:   campaignDetailsListDownloaded.size(): " + campaignDetailsListDownloaded.size());

            List<CampaignDetailsDTO> campaignDetailsListToDownload = General.app().getDbManager().fetchCampaignDetailsToDownload();
            fCrash.log("E/TAG:   campaignDetailsListToDownload.size(): " + campaignDetailsListToDownload.size());

            // The branches exclude each other. With 2 campaigns to download and 5 already
            // downloaded, this pass fetches only the 2 videos and runs downloadCampaign for none.
            if (campaignDetailsListToDownload.size() > 0){
                for (int i = 0; i < campaignDetailsListToDownload.size(); i++) {
                    Log.d(TAG, "Video downloader service found a video to download. " + campaignDetailsListToDownload.get(i).getCampaignId());
                    VideoMediaDownloader downloader = new VideoMediaDownloader(campaignDetailsListToDownload.get(i), context);
                    downloader.downloadVideo();
                }
            }else
                if (campaignDetailsListDownloaded.size() > 0) {
                    Log.d(TAG, "run: -> " + campaignDetailsListDownloaded.size());
                    for (int i = 0; i < campaignDetailsListDownloaded.size(); i++) {
                        Log.d(TAG, "Video downloader service found a campaign to download. " + campaignDetailsListDownloaded.get(i).getCampaignId());
                        VideoMediaDownloader downloader = new VideoMediaDownloader(campaignDetailsListDownloaded.get(i), context);
                        downloader.downloadCampaign();
                    }
                } else {
                    Log.d(TAG, "Video downloader service found no ad media to download.");
                }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        try {
            // If all campaigns are downloaded, store the current db version in shared preferences.
            if (General.app().getDbManager().checkCampaignsDownloadStatus()) {
                // The version is read from a static field of CampaignChecker, so it is whatever
                // value that class last stored there.
                String currentVersion = CampaignChecker.db_version_pref;
                Log.d(TAG, "run: All campaigns are downloaded. Db version is : " + currentVersion);
                SharedPreferences sharedPref = context.getSharedPreferences("db_version", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("db_version", currentVersion);
                // apply() writes to disk asynchronously, but the new value is visible to readers
                // of these preferences at once.
                editor.apply();
                General.app().getDbManager().insertCampaignRingLogTest("debug", "debug", "3625", "0", "0", System.currentTimeMillis(), String.valueOf(-1), "All campaigns are downloaded : " + currentVersion);
            } else {
                fCrash.log("E/TAG: Campaigns are missing.");
            }

            // Clean up videos and campaigns by download status, maintain id and end date.
            General.app().getDbManager().checkDownloadStatusAndRemoveVideo();
            // These calls have no catch of their own. If one throws, the rest and the timing keys
            // are skipped, and only the finally block still runs.
            General.app().getDbManager().checkVideoByDownloadStatusAndRemoveCampaign();
            General.app().getDbManager().checkMaintainIdAndRemoveVideos();
            General.app().getDbManager().checkVideoByMaintainIdAndRemoveCampaign();
            General.app().getDbManager().checkEnddateAndRemoveVideos();
            General.app().getDbManager().checkVideoByEnddateAndRemoveCampaign();

            String totalRunDuration = Util.getCurrentDateTimeWithFormat(System.currentTimeMillis() - durationStart, "mm:ss.SSS", Locale.US);

            fCrash.log("E/TAG:   VideoDownloaderStarter run ends. Run duration: " + totalRunDuration + ". Method called by: " + caller);
            Log.d(TAG, "VideoDownloaderStarter run ends. Run duration: " + totalRunDuration + ". Method called by: " + caller + ". downloadSystem.");

            fCrash.setCustomKey("Latest_Duration_VideoDownloaderStarter", totalRunDuration);
            fCrash.setCustomKey("LatestCall_VideoDownloaderStarter", Util.getCurrentDateTimeWithFormat(0L, null, Locale.US));
            fCrash.setCustomKey("RecentCaller_VideoDownloaderStarter", caller);
            // The runner key is blanked here so it is empty between passes. If an earlier step
            // throws, it keeps this pass's caller.
            fCrash.setCustomKey("VideoDownloaderStarter_Runner", "");
        } finally {
            // Cleared last so that a new pass can start only after this one has finished all its
            // steps, or has failed in one of them.
            running.set(false);
        }
    }
}
