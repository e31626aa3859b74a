/*
 * Downloads one campaign's ringtone into the app's ringtones folder, named by the campaign id.
 * Only a complete download sets ringtone_download_status to "1" through the shared
 * DatabaseManager; a failed one leaves the status unchanged.
 */
package com.vv.monetizationsdk.media;

import android.app.Service;

import com.vv.monetizationsdk.db.CampaignDetailsDTO;
import com.vv.monetizationsdk.util.AppUtil;
import com.vv.monetizationsdk.util.General;

/** Fetches a campaign's ringtone to files/ringtones/<campaign id> and marks it stored. */
public class RingtoneMediaDownloader {
    private final CampaignDetailsDTO campaign;
    private final Service service;

    public RingtoneMediaDownloader(CampaignDetailsDTO campaign, Service service) {
        this.campaign = campaign;
        this.service = service;
    }

    public void downloadMedia() {
        // AppUtil.download returns true only after the .part file has been renamed into place.
        if (AppUtil.download(campaign.getRingtoneUrl(), AppUtil.mediaFile(service, "ringtones", campaign.getCampaignId()))) {
            General.app().getDbManager().updateDownloadStatus(campaign.getCampaignId(), "ringtone_download_status", "1");
        }
    }
}
