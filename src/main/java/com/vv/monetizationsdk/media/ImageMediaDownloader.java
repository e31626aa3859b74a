/*
 * Downloads one campaign's image into the app's images folder, named by the campaign id. Only a
 * complete download sets image_download_status to "1" through the shared DatabaseManager; a failed
 * one leaves the status unchanged.
 */
package com.vv.monetizationsdk.media;

import android.app.Service;

import com.vv.monetizationsdk.db.CampaignDetailsDTO;
import com.vv.monetizationsdk.util.AppUtil;
import com.vv.monetizationsdk.util.General;

/** Fetches a campaign's image to files/images/<campaign id> and marks it stored. */
public class ImageMediaDownloader {
    private final CampaignDetailsDTO campaign;
    private final Service service;

    public ImageMediaDownloader(CampaignDetailsDTO campaign, Service service) {
        this.campaign = campaign;
        this.service = service;
    }

    public void downloadMedia() {
        // AppUtil.download returns true only after the .part file has been renamed to its final
        // name.
        if (AppUtil.download(campaign.getImageUrl(), AppUtil.mediaFile(service, "images", campaign.getCampaignId()))) {
            General.app().getDbManager().updateDownloadStatus(campaign.getCampaignId(), "image_download_status", "1");
        }
    }
}
