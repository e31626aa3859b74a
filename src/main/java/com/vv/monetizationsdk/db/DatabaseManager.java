/*
 * Keeps the SDK's campaigns and its unsynced logs in one SQLite file and hands them out as DTOs.
 * Every campaign read goes through the private campaigns() query, which maps each matching row to
 * a CampaignDetailsDTO. For the maintain_id and end_date rules, a removeVideos pass deletes the
 * selected video files and a removeCampaignsWithoutVideo pass then drops the rows whose file is
 * gone, so calling them in that order removes both file and row. Logs are appended by
 * insertCampaignRingLogTest, read unsynced by getCampaignLog, and then marked or deleted by id.
 */
package com.vv.monetizationsdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vv.monetizationsdk.services.CampaignChecker;
import com.vv.monetizationsdk.util.AppUtil;
import com.vv.monetizationsdk.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's local store: the campaigns (campaign_details, with their media download statuses) and
 * the campaign logs waiting to be synced (campaign_logs).
 */
public class DatabaseManager extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper, which keeps the database in the app's database
     * directory.
     */
    public static final String DB_NAME = "monetizationsdk.db";
    public static final String TABLE_CAMPAIGN_DETAILS = "campaign_details";
    public static final String TABLE_CAMPAIGN_LOGS = "campaign_logs";

    /** Campaigns whose maintain_id is not the current campaign db version. */
    private static final String NOT_MAINTAINED = "maintain_id != ?";
    /**
     * Selects rows whose end date lies before the given time; the '' test keeps campaigns without
     * an end date out, since '' sorts before every date string. The text comparison orders
     * correctly because DATE_TIME_FORMAT is fixed-width with the year first.
     */
    private static final String ENDED = "end_date != '' AND end_date < ?";

    public DatabaseManager(Context context) {
        // Schema version 1; SQLiteOpenHelper calls onCreate to build both tables the first time
        // the database is opened.
        super(context, DB_NAME, null, 1);
    }

    /** end_date is in Util.DATE_TIME_FORMAT ('' for none); maintain_id is the campaign db version it belongs to. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except campaign_id is NOT NULL with a default, so a partial insert reads
        // back as '' or '0'. The status filters then treat such a row as pending.
        db.execSQL("CREATE TABLE " + TABLE_CAMPAIGN_DETAILS + " (campaign_id TEXT PRIMARY KEY, "
                + "video_name TEXT NOT NULL DEFAULT '', video_url TEXT NOT NULL DEFAULT '', "
                + "image_url TEXT NOT NULL DEFAULT '', ringtone_url TEXT NOT NULL DEFAULT '', "
                + "video_download_status TEXT NOT NULL DEFAULT '0', image_download_status TEXT NOT NULL DEFAULT '0', "
                + "ringtone_download_status TEXT NOT NULL DEFAULT '0', "
                + "maintain_id TEXT NOT NULL DEFAULT '0', end_date TEXT NOT NULL DEFAULT '')");
        // AUTOINCREMENT gives each log a rising id, which getCampaignLog sorts by and which the
        // sync update and delete use as the key. sync_status starts at '0', so a new row counts as
        // unsynced.
        db.execSQL("CREATE TABLE " + TABLE_CAMPAIGN_LOGS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "campaign_id TEXT, campaign_type_id TEXT, campaign_price TEXT, date_time TEXT, "
                + "timestamp INTEGER NOT NULL DEFAULT 0, sync_status TEXT NOT NULL DEFAULT '0', sync_code TEXT, "
                + "survey_response TEXT, survey_link_clicked INTEGER NOT NULL DEFAULT 0, "
                + "app_version TEXT, worker_thread TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- campaign logs

    /** The logs not yet synced, oldest first. */
    public List<CampaignLogDataDTO> getCampaignLog() {
        List<CampaignLogDataDTO> logs = new ArrayList<>();
        // Any sync_status other than "1" counts as unsynced. Sorting by id returns the rows in
        // insertion order, and try-with-resources closes the cursor even when a column lookup
        // throws.
        try (Cursor c = getReadableDatabase().query(TABLE_CAMPAIGN_LOGS, null, "sync_status != ?", new String[]{"1"}, null, null, "id")) {
            while (c.moveToNext()) {
                CampaignLogDataDTO log = new CampaignLogDataDTO();
                // id is stored as INTEGER but read as text, which is the form
                // updateCampaignLogSyncSuccess and deleteInvalidRing take back.
                log.id = c.getString(c.getColumnIndexOrThrow("id"));
                log.campaignId = c.getString(c.getColumnIndexOrThrow("campaign_id"));
                log.campaignTypeId = c.getString(c.getColumnIndexOrThrow("campaign_type_id"));
                log.campaignPrice = c.getString(c.getColumnIndexOrThrow("campaign_price"));
                log.dateTime = c.getString(c.getColumnIndexOrThrow("date_time"));
                log.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
                log.syncStatus = c.getString(c.getColumnIndexOrThrow("sync_status"));
                log.syncCode = c.getString(c.getColumnIndexOrThrow("sync_code"));
                log.campaignSurveyCurrentResponse = c.getString(c.getColumnIndexOrThrow("survey_response"));
                log.campaignSurveyLinkCurrentlyClicked = c.getInt(c.getColumnIndexOrThrow("survey_link_clicked"));
                log.app_version = c.getString(c.getColumnIndexOrThrow("app_version"));
                log.worker_thread = c.getString(c.getColumnIndexOrThrow("worker_thread"));
                logs.add(log);
            }
        }
        return logs;
    }

    /** Every log stored on this device, synced or not. */
    public int ringCountTotal() {
        // Counts every row whatever its sync_status, and narrows the long result to int.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_CAMPAIGN_LOGS);
    }

    /**
     * Stores whatever status is passed; only "1" hides the row from getCampaignLog. An unknown id
     * changes nothing.
     */
    public void updateCampaignLogSyncSuccess(String id, String syncStatus) {
        ContentValues values = new ContentValues();
        values.put("sync_status", syncStatus);
        getWritableDatabase().update(TABLE_CAMPAIGN_LOGS, values, "id = ?", new String[]{id});
    }

    /**
     * Removes one log by id; an id with no row deletes nothing.
     */
    public void deleteInvalidRing(String id) {
        getWritableDatabase().delete(TABLE_CAMPAIGN_LOGS, "id = ?", new String[]{id});
    }

    /** Stores an SDK log: the message goes in survey_response, the time in date_time and timestamp. */
    public void insertCampaignRingLogTest(String appVersion, String workerThread, String campaignId, String campaignTypeId,
                                          String campaignPrice, long timestamp, String syncCode, String message) {
        ContentValues values = new ContentValues();
        values.put("app_version", appVersion);
        values.put("worker_thread", workerThread);
        values.put("campaign_id", campaignId);
        values.put("campaign_type_id", campaignTypeId);
        values.put("campaign_price", campaignPrice);
        values.put("timestamp", timestamp);
        // date_time is the local wall-clock time of the insert, kept apart from the timestamp the
        // caller passes.
        values.put("date_time", Util.getCurrentDate());
        values.put("sync_code", syncCode);
        values.put("survey_response", message);
        // No sync_status is put, so the new row starts at '0' and getCampaignLog returns it.
        getWritableDatabase().insert(TABLE_CAMPAIGN_LOGS, null, values);
    }

    // ---- campaigns

    public void deleteCampaign(String campaignId) {
        // Deletes the row only; the campaign's media files stay on disk.
        getWritableDatabase().delete(TABLE_CAMPAIGN_DETAILS, "campaign_id = ?", new String[]{campaignId});
    }

    /** The campaign, or null when it is not stored. */
    public CampaignDetailsDTO fetchCampaignDetailsByCampaignId(String campaignId) {
        // campaign_id is the primary key, so this list holds at most one campaign.
        List<CampaignDetailsDTO> campaigns = campaigns("campaign_id = ?", campaignId);
        return campaigns.isEmpty() ? null : campaigns.get(0);
    }

    public List<CampaignDetailsDTO> fetchCampaignDetails() {
        // A null where selects every row, and campaigns() then sends no arguments.
        return campaigns(null);
    }

    public List<CampaignDetailsDTO> fetchCampaignDetailsDownloaded() {
        // Tests the video status only; the image and ringtone statuses play no part here.
        return campaigns("video_download_status = ?", "1");
    }

    public List<CampaignDetailsDTO> fetchCampaignDetailsToDownload() {
        return campaigns("video_download_status = ?", "0");
    }

    /** True when no campaign's video is still to be downloaded. */
    public boolean checkCampaignsDownloadStatus() {
        // Counts the rows whose video status is anything but "1"; an empty table gives 0 and so
        // returns true.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_CAMPAIGN_DETAILS, "video_download_status != ?", new String[]{"1"}) == 0;
    }

    /** column is one of video_download_status, image_download_status, ringtone_download_status. */
    public void updateDownloadStatus(String campaignId, String column, String status) {
        ContentValues values = new ContentValues();
        values.put(column, status);
        // A campaign id with no row updates nothing.
        getWritableDatabase().update(TABLE_CAMPAIGN_DETAILS, values, "campaign_id = ?", new String[]{campaignId});
    }

    /** Removes what is left of videos not (fully) downloaded. */
    public void checkDownloadStatusAndRemoveVideo() {
        // Picks rows with any status other than "1", such as '0' for a download never finished;
        // only the files go, the rows stay.
        removeVideos("video_download_status != ?", "1");
    }

    /** Removes the downloaded campaigns whose video file is gone. */
    public void checkVideoByDownloadStatusAndRemoveCampaign() {
        removeCampaignsWithoutVideo("video_download_status = ?", "1");
    }

    public void checkMaintainIdAndRemoveVideos() {
        // Reads CampaignChecker.db_version_pref at call time, so rows are compared with whatever
        // version that static field holds then.
        removeVideos(NOT_MAINTAINED, CampaignChecker.db_version_pref);
    }

    public void checkVideoByMaintainIdAndRemoveCampaign() {
        // Run after checkMaintainIdAndRemoveVideos, this drops the unmaintained rows whose files
        // that pass deleted; an unmaintained row whose video still exists stays.
        removeCampaignsWithoutVideo(NOT_MAINTAINED, CampaignChecker.db_version_pref);
    }

    public void checkEnddateAndRemoveVideos() {
        // Compares end_date with the current local time text; rows without an end date never
        // match.
        removeVideos(ENDED, Util.getCurrentDate());
    }

    public void checkVideoByEnddateAndRemoveCampaign() {
        // Run after checkEnddateAndRemoveVideos, this removes the ended campaigns' rows once their
        // files are gone.
        removeCampaignsWithoutVideo(ENDED, Util.getCurrentDate());
    }

    /**
     * Deletes files only; AppUtil.removeVideo skips a null or empty name.
     */
    private void removeVideos(String where, String arg) {
        for (CampaignDetailsDTO campaign : campaigns(where, arg)) {
            AppUtil.removeVideo(campaign.getVideoName());
        }
    }

    /**
     * A row whose video_name is '' resolves to the videos folder itself, which is not a file, so
     * such a row is deleted whenever it matches where.
     */
    private void removeCampaignsWithoutVideo(String where, String arg) {
        for (CampaignDetailsDTO campaign : campaigns(where, arg)) {
            if (!AppUtil.videoFile(campaign.getVideoName()).isFile()) {
                deleteCampaign(campaign.getCampaignId());
            }
        }
    }

    /**
     * Copies every column except maintain_id and end_date into the DTO. When where is null the
     * args are dropped, so no bind arguments are sent without a placeholder.
     */
    private List<CampaignDetailsDTO> campaigns(String where, String... args) {
        List<CampaignDetailsDTO> campaigns = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_CAMPAIGN_DETAILS, null, where, where == null ? null : args, null, null, null)) {
            while (c.moveToNext()) {
                CampaignDetailsDTO campaign = new CampaignDetailsDTO();
                campaign.campaignId = c.getString(c.getColumnIndexOrThrow("campaign_id"));
                campaign.videoName = c.getString(c.getColumnIndexOrThrow("video_name"));
                campaign.videoUrl = c.getString(c.getColumnIndexOrThrow("video_url"));
                campaign.imageUrl = c.getString(c.getColumnIndexOrThrow("image_url"));
                campaign.ringtoneUrl = c.getString(c.getColumnIndexOrThrow("ringtone_url"));
                campaign.videoDownloadStatus = c.getString(c.getColumnIndexOrThrow("video_download_status"));
                campaign.imageDownloadStatus = c.getString(c.getColumnIndexOrThrow("image_download_status"));
                campaign.ringtoneDownloadStatus = c.getString(c.getColumnIndexOrThrow("ringtone_download_status"));
                campaigns.add(campaign);
            }
        }
        return campaigns;
    }
}
