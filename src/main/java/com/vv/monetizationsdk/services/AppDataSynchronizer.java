/*
 * Uploads locally stored campaign log rows to a server one at a time on a background thread, then
 * folds the server replies into user balance, level and experience values kept in
 * SharedPreferences. run first checks connectivity, then claims a class-wide in-progress flag so
 * that only one instance syncs at a time; a later caller returns with ret set to 1. Each log row
 * passes the logFilter checks and is posted as form fields to one of two endpoints. A success
 * reply marks the row synced, may delete the row or its campaign, and raises running maxima of the
 * returned user figures. After the loop the maxima are written to preferences where they differ,
 * the flag is cleared, and UI observers are notified.
 */
package com.vv.monetizationsdk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vv.monetizationsdk.R;
import com.vv.monetizationsdk.db.CampaignDetailsDTO;
import com.vv.monetizationsdk.db.CampaignLogDataDTO;
import com.vv.monetizationsdk.observer.UpdateUICampaignsObserver;
import com.vv.monetizationsdk.observer.UpdateUIPointsObserver;
import com.vv.monetizationsdk.util.AppUtil;
import com.vv.monetizationsdk.util.General;
import com.vv.monetizationsdk.util.Util;
import com.vv.monetizationsdk.wsconnector.POSTHttpConnector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Thread subclass that callers start and whose ret they may read afterwards. Each instance
 * carries its own caller label and filter, while isInProgress and recentCaller are shared by every
 * instance.
 */
public class AppDataSynchronizer extends Thread {
    private static final String TAG = AppDataSynchronizer.class.getName();
    private Context context;
    /**
     * Result code: it stays -1 when run quits for lack of a connection, becomes 1 when another run
     * already holds isInProgress, and becomes 0 when a run completes.
     */
    public int ret = -1;
    /**
     * Shared across instances. It is read and set only inside the class-level synchronized block,
     * so two threads cannot both see false and both proceed. volatile makes the value cleared at
     * the end of run visible to the next thread's check.
     */
    public static volatile boolean isInProgress = false;
    /**
     * Label of the caller that last claimed the flag, stored with a leading space. It is used only
     * in the log message written when a later caller is turned away.
     */
    public static String recentCaller = "";
    private String caller = "";
    /**
     * Bit mask read in run. 0 syncs every row, except campaign 3625 rows while General.syncLogData
     * is false. Bit 1 keeps only 3625 rows, and only while syncLogData is true. Bit 2 keeps only
     * 3624, bit 4 keeps only 111, and bit 8 drops 3625, 3624 and 111.
     */
    public int logFilter = 0;

    /**
     * Leaves logFilter at 0, so this constructor's runs post every row except campaign 3625 rows
     * while General.syncLogData is false.
     */
    public AppDataSynchronizer(Context context, String caller_) {
        this.context = context;
        this.caller = caller_;
    }
    /**
     * Takes the logFilter bit mask that decides which rows are uploaded.
     */
    public AppDataSynchronizer(Context context, String caller_,int logFilter) {
        this.context = context;
        this.caller = caller_;
        this.logFilter = logFilter;
    }

    /**
     * Makes one blocking network request per selected row on this thread, with a 5 ms pause after
     * each row.
     */
    @Override
    public void run() {
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        // The offline check comes before the lock, so an offline call neither claims the flag nor
        // changes ret from -1.
        if (!AppUtil.isOnline(context)) {
            firebaseCrashlytics.log("E/TAG: No internet connection. Quitting from AppDataSynchronizer.run");
            return;
        }
        // Locking on the class object rather than the instance makes the check-and-set atomic
        // across all AppDataSynchronizer instances.
        synchronized (AppDataSynchronizer.class) {
            if (isInProgress) {
                firebaseCrashlytics.log("E/TAG: Caller is: " + caller + ". AppDataSynchronizer is already in progress by the recent caller: " + recentCaller + ". Quitting.");
                ret = 1;
                return;
            }
            isInProgress = true;
        }
        // The runner key is set back to an empty string near the end of run, so a crash report
        // taken mid-run shows which caller was syncing.
        firebaseCrashlytics.setCustomKey("AppDataSynchronizer_Runner", caller);
        recentCaller = " " + caller;
        boolean isChange = false;
        long start = System.currentTimeMillis();
        firebaseCrashlytics.log("E/TAG:   AppDataSynchronizer run begins. Called by method: " + caller);
        Log.d(TAG, "AppDataSynchronizer run begins. Called by method: " + caller + ". downloadSystem.");
        // The row list is fetched once before the loop. An empty list skips straight to the
        // closing timing logs and observer calls.
        List<CampaignLogDataDTO> logDataList = General.app().getDbManager().getCampaignLog();
        if (logDataList.size() > 0) {
            // Location is not gathered here: lat and lon stay 0.0 and are sent as "0.0", with
            // locTime sent as "0".
            Double lat = 0.0;
            Double lon = 0.0;
            // afterInterval equals newTime because its added term is multiplied by 0. It is now
            // plus serviceUpdateInterval seconds, so 7200 gives 7,200,000 ms ahead.
            long newTime = System.currentTimeMillis() + General.serviceUpdateInterval * 1000L;
            long  afterInterval= newTime+ General.serviceUpdateInterval * 1000L*0;
            long  currentTime= System.currentTimeMillis();
            // Both moments are read in the device's default time zone, so the day comparison below
            // works on local calendar days.
            Calendar currentTimeCalendar = Calendar.getInstance();
            currentTimeCalendar.setTimeInMillis(currentTime);
            Calendar afterIntervalCalendar = Calendar.getInstance();
            afterIntervalCalendar.setTimeInMillis(afterInterval);
            // This is set true when that later moment falls on a later day, e.g.
            // 22:00 plus 7200 seconds lands on the next day.
            boolean isDifferentDay = false;
            // Compare the current day with the day after the update interval
            if (currentTimeCalendar.get(Calendar.YEAR) < afterIntervalCalendar.get(Calendar.YEAR) ||
                    (currentTimeCalendar.get(Calendar.YEAR) == afterIntervalCalendar.get(Calendar.YEAR) &&
                            currentTimeCalendar.get(Calendar.DAY_OF_YEAR) < afterIntervalCalendar.get(Calendar.DAY_OF_YEAR))) {
                // It's a different day
                 isDifferentDay = true;
            } else {
                isDifferentDay = false;
            }
            Log.d(TAG, "run: AppDataSync - last periyot cehcking : currentTimeCalendar : "+ currentTimeCalendar +" afterIntervalCalendar : "+ afterIntervalCalendar);

            // The total ring count is read once before the loop and sent unchanged with every row.
            String ringCount = String.valueOf(General.app().getDbManager().ringCountTotal());
            // Keeps the largest expPenalty across success replies. It starts at 0, so a zero or
            // negative penalty never replaces it.
            int maxExpPenalty = 0;
            // These accumulators start at sentinel or default values, and each later success reply
            // can only raise them. A value of -1 for existedPoints and existedExpPointsCount means
            // no reply carried that value, and this gates the two preference blocks after the
            // loop. existedLevelCount starts at 11, so a reported level of 11 or less leaves it at
            // 11. For example, replies with userbalance 120 then 95 leave existedPoints at 120.
            int existedPoints = -1;
            int existedLevelCount = 11;
            int existedExpPointsCount = -1;
            // These start at 0, so the first reply that has a data object replaces them, with its
            // value or with the 2000 and 4200 fallbacks for the next-level keys.
            int userPrevLevelPts = 0; //default 0
            int userNextLevelPts = 0;
            int userNext2LevelPts = 0;

            for (int i = 0; i < logDataList.size(); i++) {
                Log.d(TAG, "run: i : after for loop began  " + i);
                // Bit flags in logFilter select which campaign logs are synced
                if(logFilter == 0) {
                    if (logDataList.get(i).getCampaignId().equals("3625")) {
                        Log.d(TAG, "run: campaignID = 3625  " + logDataList.get(i).getCampaignId().equals("3625") + " syncLogData   : " + General.syncLogData);
                        Log.d(TAG, "run: syncLogData   :" + General.syncLogData);
                        if (!General.syncLogData) {
                            continue;
                        }
                    }
                }
                // Each set bit applies its own test, and a row is posted only if it passes every
                // test for the bits that are set.
                if ((logFilter & 1) == 1) {
                    Log.d(TAG, "run: syncLogData   :"+General.syncLogData);
                    if (!General.syncLogData || !logDataList.get(i).getCampaignId().equals("3625")) {
                        Log.d(TAG, "run: campaignID = 3625 DEĞİL  "+ logDataList.get(i).getCampaignId().equals("3625"));
                        continue;
                    }
                }
               // With logFilter 2, a row for campaign 111 or 3625 is skipped and only 3624 rows go
               // on to be posted.
               if ((logFilter & 2) == 2){
                   if(!logDataList.get(i).getCampaignId().equals("3624")) {
                       Log.d(TAG, "run:  3624 log       i : " + i);
                       continue;
                   }
                }
                if ((logFilter & 4) == 4){
                if(!logDataList.get(i).getCampaignId().equals("111")) {
                        Log.d(TAG, "run: spinner log      i : " + i);
                        continue;
                    }
                }
                // With logFilter 8, rows for 3625, 3624 and 111 are skipped and rows for any other
                // campaign id are posted.
                if ((logFilter & 8) == 8){
                    if(logDataList.get(i).getCampaignId().equals("3625")) {
                        Log.d(TAG, "run:  3625 değil RingLog      i : " + i);
                        continue;
                    }
                    if(logDataList.get(i).getCampaignId().equals("3624")){
                        Log.d(TAG, "run: 3624 değil RingLog      i : " + i);
                        continue;
                    }
                    if(logDataList.get(i).getCampaignId().equals("111")){
                        Log.d(TAG, "run: Spinner değil RingLog      i : " + i);
                        continue;
                    }
                }

                Log.d(TAG, "run: i : logDataList begin  " + i);
                // Package info is looked up again for each posted row. If the lookup fails,
                // versionCode stays 0 and app_release is sent as "0".
                PackageManager pm = context.getPackageManager();
                String packageName = context.getPackageName();
                int versionCode = 0;
                try {
                    versionCode = pm.getPackageInfo(packageName, 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, " version code aar AppDataSynchronizer " + versionCode);

                // app_type falls back to "1" when the AppType preferences file has no AppType
                // entry.
                SharedPreferences appTypePref = context.getSharedPreferences("AppType", Context.MODE_PRIVATE);
                String appType = appTypePref.getString("AppType", "1");
                String response = "";
                // Builds the form fields for this one row. Besides the row's own columns, it
                // carries the token, device id and current cell data, all read at send time.
                List<org.apache.http.NameValuePair> nameValuePair = new ArrayList<org.apache.http.NameValuePair>();
                nameValuePair.add(new BasicNameValuePair("secret", General.app().getToken()));
                nameValuePair.add(new BasicNameValuePair("campaign_id", logDataList.get(i).getCampaignId()));
                nameValuePair.add(new BasicNameValuePair("date_time", logDataList.get(i).getDateTime()));
                nameValuePair.add(new BasicNameValuePair("sync_status", logDataList.get(i).getSyncStatus()));
                nameValuePair.add(new BasicNameValuePair("deviceid", General.app().getAndroidId()));
                nameValuePair.add(new BasicNameValuePair("campaign_type_id", logDataList.get(i).getCampaignTypeId()));
                nameValuePair.add(new BasicNameValuePair("campaign_price", logDataList.get(i).getCampaignPrice()));
                nameValuePair.add(new BasicNameValuePair("sync_date", Util.getCurrentDate()));
                nameValuePair.add(new BasicNameValuePair("ring_log_id", logDataList.get(i).getId()));
                nameValuePair.add(new BasicNameValuePair("package_name", context.getPackageName()));
                nameValuePair.add(new BasicNameValuePair("app_release", String.valueOf(versionCode)));
                nameValuePair.add(new BasicNameValuePair("app_type", appType));
                nameValuePair.add(new BasicNameValuePair("sync_code", logDataList.get(i).getSyncCode()));
                nameValuePair.add(new BasicNameValuePair("local_call_time", String.valueOf(logDataList.get(i).getTimestamp())));
                nameValuePair.add(new BasicNameValuePair("survey_response", logDataList.get(i).getCampaignSurveyCurrentResponse()));
                nameValuePair.add(new BasicNameValuePair("campaign_survey_link_clicked", String.valueOf(logDataList.get(i).getCampaignSurveyLinkCurrentlyClicked())));
                nameValuePair.add(new BasicNameValuePair("mccmnc", General.app().getCurrentNetworkOperator()));
                nameValuePair.add(new BasicNameValuePair("cellid", String.valueOf(General.app().getCurrentCellLocationCid())));
                nameValuePair.add(new BasicNameValuePair("lac", String.valueOf(General.app().getCurrentCellLocationLac())));
                nameValuePair.add(new BasicNameValuePair("lat", String.valueOf(lat)));
                nameValuePair.add(new BasicNameValuePair("lon", String.valueOf(lon)));
                nameValuePair.add(new BasicNameValuePair("locTime", String.valueOf(0)));

                nameValuePair.add(new BasicNameValuePair("app_version", String.valueOf(logDataList.get(i).getApp_version())));

                nameValuePair.add(new BasicNameValuePair("worker_thread", String.valueOf(logDataList.get(i).getWorker_thread())));

                nameValuePair.add(new BasicNameValuePair("interval_type", "minute"));

                nameValuePair.add(new BasicNameValuePair("local_total_ring_count", ringCount));
                // The endpoint is chosen by campaign type id, not by the campaign id used in the
                // filters. Type 111 rows go to the spinner sync URL and all other rows to the
                // general sync URL, each with its flag parsed from a string resource.
                try {
                    if (logDataList.get(i).getCampaignTypeId().equals("111")) {
                            POSTHttpConnector postHttpConnector = new POSTHttpConnector(context.getString(R.string.url_games_sync_spinner), nameValuePair, Integer.parseInt(context.getString(R.string.flag_sync_spinner)));
                        response = postHttpConnector.invokeWebService();

                    } else {
                            POSTHttpConnector postHttpConnector = new POSTHttpConnector(context.getString(R.string.url_sync_data), nameValuePair, Integer.parseInt(context.getString(R.string.flag_sync_data)));
                            response = postHttpConnector.invokeWebService();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                response = response.trim();
                Log.d(TAG, "(api/sync_post) response is: " + response + ". For the campaign: " + logDataList.get(i).getCampaignId());

                // A blank reply skips all handling for this row; the loop only pauses and moves
                // on.
                if (response.length() > 0) {
                    JSONObject jsonObject = null;
                    // These defaults hold whenever the reply has no status key or its booleans
                    // cannot be read.
                    boolean campaignStatus = true;
                    boolean invalid = false;

                    String status = "";
                    // status is read before the two booleans. A success reply lacking "continue"
                    // throws after status is already set, so it is still handled as a success with
                    // campaignStatus true and invalid false.
                    try {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.has("status")) {
                            status = jsonObject.getString("status");
                            campaignStatus = jsonObject.getBoolean("continue");
                            Log.d(TAG, "campaignStatus: " + campaignStatus);
                            invalid = jsonObject.getBoolean("invalid");
                        }
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    Log.d(TAG, "response jsonObj :" + jsonObject);

                    // A reply without a status, or one that cannot be parsed, leaves status empty
                    // and goes to the else branch, which records a non-fatal exception. jsonObject
                    // is non-null inside this branch, because status can only be set after parsing
                    // succeeds.
                    if (status.equalsIgnoreCase("success")) {
                        int expPenalty = jsonObject.optInt("expPenalty", 0);
                        Log.d(TAG, "AppDataSync Calisti, expPenaltyTest notifi basildi :" + expPenalty);
                        Log.d(TAG, "AppDataSync Calisti, before expPenalty notifi basildi :" + maxExpPenalty);
                        if (expPenalty > maxExpPenalty) {
                            maxExpPenalty = expPenalty;
                        }
                        Log.d(TAG, "AppDataSync Calisti, after expPenalty notifi basildi :" + maxExpPenalty);
                        // The row is marked synced before the invalid check, so an invalid row is
                        // first marked and then deleted by the same id.
                        General.app().getDbManager().updateCampaignLogSyncSuccess(logDataList.get(i).getId(), "1");
                        firebaseCrashlytics.log("E/TAG:   Ring log sync successful with server with campaign id: " + logDataList.get(i).getCampaignId());
                        if (invalid) {
                            General.app().getDbManager().deleteInvalidRing(logDataList.get(i).getId());
                            firebaseCrashlytics.log("E/TAG: Invalid ring. Campaign_id : " + logDataList.get(i).getCampaignId());
                        }

                        JSONObject dataObject;
                        // A success reply without a data object leaves every user-figure
                        // accumulator unchanged.
                        dataObject = jsonObject.optJSONObject("data");
                        if (dataObject != null) {
                            // Keys missing from data fall back to -1, 11, -1, 0, 2000 and 4200.
                            // The -1 and 11 fallbacks can never raise their accumulators. A
                            // missing next-level key still raises userNextLevelPts from 0 to 2000.
                            int user_balance = dataObject.optInt("userbalance", -1);
                            if (user_balance > existedPoints) {
                                existedPoints = user_balance;
                            }

                            int user_level = dataObject.optInt("user_level", 11);
                            Log.d(TAG, "user level :" + user_level);
                            if (user_level > existedLevelCount) {
                                existedLevelCount = user_level;
                            }

                            int user_exp_pts = dataObject.optInt("user_exp_pts", -1);
                            if (user_exp_pts > existedExpPointsCount) {
                                existedExpPointsCount = user_exp_pts;
                            }

                                // Get the user points values from the JSON response
                                int user_prev_level_pts = dataObject.optInt("user_prev_level_exp_pts", 0);
                                if (user_prev_level_pts > userPrevLevelPts) {
                                    userPrevLevelPts = user_prev_level_pts;
                                }

                                int user_next_level_pts = dataObject.optInt("user_next_level_exp_pts", 2000);
                                if (user_next_level_pts > userNextLevelPts) {
                                    userNextLevelPts = user_next_level_pts;
                                }

                                int user_next2_level_pts = dataObject.optInt("user_next2_level_exp_pts", 4200);
                                if (user_next2_level_pts > userNext2LevelPts) {
                                    userNext2LevelPts = user_next2_level_pts;
                            }
                            Log.d(TAG, "run:  user prev  ve next pts : : " + userNextLevelPts + "   " + userPrevLevelPts + "next2 " + userNext2LevelPts);

                        }
                        // continue false from the server removes the campaign locally and flags
                        // the UI for a campaign refresh.
                        if (!campaignStatus) {
                            firebaseCrashlytics.log("E/TAG: Discontinue this campaign: " + logDataList.get(i).getCampaignId());
                            // The details are fetched before deleteCampaign, because the video
                            // name must be read before the campaign row is gone.
                            CampaignDetailsDTO campaignDetailsDTO = General.app().getDbManager().fetchCampaignDetailsByCampaignId(logDataList.get(i).getCampaignId());
                            General.app().getDbManager().deleteCampaign(logDataList.get(i).getCampaignId());
                            // A second log of a campaign deleted above, or a log with no campaign row, finds none.
                            if (campaignDetailsDTO != null) AppUtil.removeVideo(campaignDetailsDTO.getVideoName());

                                isChange = true;
                        } else {
                            Log.d(TAG, "Continue this campaign with id: " + logDataList.get(i).getCampaignId());
                        }

                    } else {
                        // A non-success reply leaves the row unmarked and only logs the raw
                        // response and records a non-fatal exception.
                        firebaseCrashlytics.log("E/TAG: AppDataSynchronizer: Response from the server is not success. Response is: " + response);
                        firebaseCrashlytics.recordException(new Exception("AppDataSynchronizer(api/sync_post) Response is not success."));
                    }

                }
                // A 5 ms pause between rows. An interrupt is recorded and the loop carries on with
                // the next row.
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }
            // Called once after the loop, whether or not any row was actually posted.
            General.app().getExpPoint("watchCampaign");
            // Together these two checks leave isPushedAttentionNotif equal to isDifferentDay. For
            // example, with a 7200 second interval, a run at 23:00 sets it true and a run at 10:00
            // sets it false.
            if (General.isPushedAttentionNotif && !isDifferentDay) {
                General.isPushedAttentionNotif = false;

            }
            if ((isDifferentDay) && !General.isPushedAttentionNotif) {
                General.isPushedAttentionNotif = true;
            }
            // Skipped when no success reply carried userbalance. The balance is stored as a
            // string, and commit writes it synchronously, unlike the apply calls below.
            if (existedPoints != -1) {
                SharedPreferences existedPointsPref = context.getSharedPreferences("existedPoints", Context.MODE_PRIVATE);
                String tempExistedPointsCount = existedPointsPref.getString("existedPointsCount", "0");
                Log.d(TAG, "run: existed points count : " + existedPoints + "existedLevelCount : " + existedLevelCount + "existedExp Points :" + existedExpPointsCount);
                // The stored string defaults to "0", so on the first save any balance other than 0
                // counts as a change.
                int prevPoints = Integer.parseInt(tempExistedPointsCount);
                if (existedPoints != prevPoints) {
                    SharedPreferences.Editor editor = existedPointsPref.edit();
                    editor.putString("existedPointsCount", String.valueOf(existedPoints));
                    editor.commit();
                }

            }
            // Level and level-point values are saved only inside this block. If no reply carried
            // user_exp_pts, none of them is written, even when level or point values arrived.
            if (existedExpPointsCount != -1) {
                SharedPreferences existedPointsPref = context.getSharedPreferences("existedPoints", Context.MODE_PRIVATE);
                String tempExistedExpPointsCount = existedPointsPref.getString("existedExpPointsCount", "0");
                String tempExistedLevelCount = existedPointsPref.getString("existedLevelCount", "11");
                String preLevelExpPoint = existedPointsPref.getString("prevLevelExpPoints", "0");
                // These stored defaults of 100 and 200 differ from the reply fallbacks of 2000 and
                // 4200. They only affect the change comparisons below.
                String nextLevelExpPoint = existedPointsPref.getString("nextLevelExpPoints", "100");
                String next2LevelExpPoint = existedPointsPref.getString("next2LevelExpPoints", "200");
                int prevExpPoints = Integer.parseInt(tempExistedExpPointsCount);
                int prevLevelCount = Integer.parseInt(tempExistedLevelCount);
                int preLevelExpPointCount = Integer.parseInt(preLevelExpPoint);
                int nextLevelExpPointCount = Integer.parseInt(nextLevelExpPoint);
                int next2LevelExpPointCount = Integer.parseInt(next2LevelExpPoint);


                // Each value is written only when it differs from the stored one. apply queues the
                // write asynchronously.
                if (existedExpPointsCount != prevExpPoints) {
                    SharedPreferences.Editor editor = existedPointsPref.edit();
                    editor.putString("existedExpPointsCount", String.valueOf(existedExpPointsCount));
                    editor.apply();
                }

                // A level change also stores a fixed body text in the SharedPopupNotification
                // preferences.
                if (existedLevelCount != prevLevelCount) {
                    Log.d(TAG, "NextLevel:");
                    SharedPreferences.Editor editor = existedPointsPref.edit();
                    editor.putString("existedLevelCount", String.valueOf(existedLevelCount));
                    editor.apply();

                    SharedPreferences popupPreferences = context.getSharedPreferences("SharedPopupNotification", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor2 = popupPreferences.edit();
                    editor2.putString("body", " LAZIM");
                    editor2.apply();
                }
                if (userPrevLevelPts != preLevelExpPointCount) {
                    SharedPreferences.Editor editor = existedPointsPref.edit();
                    editor.putString("prevLevelExpPoints", String.valueOf(userPrevLevelPts));
                    editor.apply();
                }

                if (userNextLevelPts != nextLevelExpPointCount) {
                    SharedPreferences.Editor editor = existedPointsPref.edit();
                    editor.putString("nextLevelExpPoints", String.valueOf(userNextLevelPts));
                    editor.apply();
                }

                if (userNext2LevelPts != next2LevelExpPointCount) {
                    SharedPreferences.Editor editor = existedPointsPref.edit();
                    editor.putString("next2LevelExpPoints", String.valueOf(userNext2LevelPts));
                    editor.apply();
                }
                Log.d(TAG, " AppDataSync next : " + userNextLevelPts + "pre : " + userPrevLevelPts + "exist next " + nextLevelExpPointCount + "exist prev : " + preLevelExpPointCount + " exist next2 ");
            }

            Log.d(TAG, "userbalance : " + existedPoints + " :   userExp Points :" + existedExpPointsCount);


        }

        // The elapsed milliseconds since start are passed with the pattern mm:ss.SSS, and the
        // result is logged and stored as a Crashlytics key.
        String durationStr = Util.getCurrentDateTimeWithFormat((System.currentTimeMillis() - start), "mm:ss.SSS", Locale.US);
        firebaseCrashlytics.log("E/TAG:   AppDataSynchronizer run ends. Run duration: " + durationStr + ". Method called by: " + caller);
        Log.d(TAG, "AppDataSynchronizer run ends. Run duration: " + durationStr + ". Method called by: " + caller + ". downloadSystem.");
        firebaseCrashlytics.setCustomKey("Latest_Duration_AppDataSynchronizer", durationStr);
        firebaseCrashlytics.setCustomKey("LatestCall_AppDataSynchronizer", Util.getCurrentDateTimeWithFormat(0, null, Locale.US));
        firebaseCrashlytics.setCustomKey("RecentCaller_AppDataSynchronizer", caller);
        // Clearing the runner key marks that no sync is running for later crash reports.
        firebaseCrashlytics.setCustomKey("AppDataSynchronizer_Runner", "");

        // The flag is cleared outside the lock and before the observers are called, so a new run
        // can start while the observers are still running. volatile makes the cleared value
        // visible to other threads.
        isInProgress = false;
        // The campaigns observer fires only when a campaign was deleted. The points observer fires
        // on every run that got past the lock, even when the list was empty.
        if (isChange) {
            UpdateUICampaignsObserver.getInstance().updateUICampaigns(null);
        }
        UpdateUIPointsObserver.getInstance().updateUIPoints(null);
        // ret becomes 0 only after both notifications, so a reader polling ret sees 0 after the
        // observers were called.
        ret = 0;
    }
}
