/*
 * Holds one campaign_details row as DatabaseManager reads it. DatabaseManager fills the fields
 * directly through package access, because the class has no setters, and callers read them back
 * through the getters.
 */
package com.vv.monetizationsdk.db;

/** One row of the campaign_details table. Download statuses: "0" pending, "1" stored. */
public class CampaignDetailsDTO {
    String campaignId;
    String videoName;
    String videoUrl;
    String imageUrl;
    String ringtoneUrl;
    String videoDownloadStatus;
    String imageDownloadStatus;
    String ringtoneDownloadStatus;

    public String getCampaignId() { return campaignId; }
    public String getVideoName() { return videoName; }
    public String getVideoUrl() { return videoUrl; }
    public String getImageUrl() { return imageUrl; }
    public String getRingtoneUrl() { return ringtoneUrl; }
    public String getImageDownloadStatus() { return imageDownloadStatus; }
    public String getRingtoneDownloadStatus() { return ringtoneDownloadStatus; }

    @Override
    public String toString() {
        // Prints the three statuses as stored text, so a campaign whose video is still pending
        // shows "video 0".
        return "Campaign " + campaignId + " (video " + videoDownloadStatus + ", image " + imageDownloadStatus + ", ringtone " + ringtoneDownloadStatus + ")";
    }
}
