/*
 * Runs the SDK's background work for as long as the service lives. onCreate starts two starter
 * threads and a single scheduled thread that repeats a log sync and a video pass: the first run
 * starts at once, and each later one starts General.serviceUpdateInterval seconds after the
 * previous run ends. START_STICKY asks the system to recreate the service after it is killed, and
 * that runs onCreate again.
 */
package com.vv.monetizationsdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vv.monetizationsdk.media.ImageDownloaderStarter;
import com.vv.monetizationsdk.media.RingtoneDownloaderStarter;
import com.vv.monetizationsdk.media.VideoDownloaderStarter;
import com.vv.monetizationsdk.util.General;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background service, started by General: runs the image and ringtone starters' polling
 * loops, and every General.serviceUpdateInterval seconds a campaign log sync and a video pass.
 */
public class CampaignService extends Service {
    private static final String CALLER = "CampaignService";
    private ScheduledExecutorService scheduler;

    @Override
    public void onCreate() {
        super.onCreate();
        // These threads are not kept in any field, so onDestroy's shutdownNow does not reach them.
        new Thread(new ImageDownloaderStarter(this), "ImageDownloaderStarter").start();
        new Thread(new RingtoneDownloaderStarter(this), "RingtoneDownloaderStarter").start();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // With one thread and a fixed delay, runs never overlap. If a run throws, the executor
        // suppresses every later run.
        scheduler.scheduleWithFixedDelay(() -> {
            new AppDataSynchronizer(this, CALLER).start();
            // run() is called directly, so the video pass holds the scheduler thread and the delay
            // to the next run only starts when it returns.
            new VideoDownloaderStarter(this, CALLER).run();
        }, 0, General.serviceUpdateInterval, TimeUnit.SECONDS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the repeating schedule and interrupts a run in progress.
        scheduler.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
