/*
 * Carries one campaign_logs row out of DatabaseManager.getCampaignLog, which sets every field
 * directly through package access. Callers only read the values back through the getters.
 */
package com.vv.monetizationsdk.db;

/** One row of the campaign_logs table: a campaign shown ("ring") or an SDK debug log. */
public class CampaignLogDataDTO {
    String id;
    String campaignId;
    String campaignTypeId;
    String campaignPrice;
    String dateTime;
    /**
     * Copied from the timestamp INTEGER column, which is 0 when an insert left it out.
     */
    long timestamp;
    /**
     * Read from sync_status; getCampaignLog only returns rows whose value is not "1".
     */
    String syncStatus;
    String syncCode;
    /**
     * For logs written by insertCampaignRingLogTest, this holds the log message, not a survey
     * answer.
     */
    String campaignSurveyCurrentResponse;
    /**
     * Read from survey_link_clicked, which defaults to 0.
     */
    int campaignSurveyLinkCurrentlyClicked;
    String app_version;
    String worker_thread;

    public String getId() { return id; }
    public String getCampaignId() { return campaignId; }
    public String getCampaignTypeId() { return campaignTypeId; }
    public String getCampaignPrice() { return campaignPrice; }
    public String getDateTime() { return dateTime; }
    public long getTimestamp() { return timestamp; }
    public String getSyncStatus() { return syncStatus; }
    public String getSyncCode() { return syncCode; }
    public String getCampaignSurveyCurrentResponse() { return campaignSurveyCurrentResponse; }
    public int getCampaignSurveyLinkCurrentlyClicked() { return campaignSurveyLinkCurrentlyClicked; }
    public String getApp_version() { return app_version; }
    public String getWorker_thread() { return worker_thread; }
}
