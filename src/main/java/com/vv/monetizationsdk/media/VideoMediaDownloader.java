package com.vv.monetizationsdk.media;

import android.content.Context;

import com.vv.monetizationsdk.db.CampaignDetailsDTO;
import com.vv.monetizationsdk.util.AppUtil;
import com.vv.monetizationsdk.util.General;

/** Fetches a campaign's video to files/videos/<video name>. */
public class VideoMediaDownloader {
    private final CampaignDetailsDTO campaign;
    private final Context context;

    public VideoMediaDownloader(CampaignDetailsDTO campaign, Context context) {
        this.campaign = campaign;
        this.context = context;
    }

    /** Downloads a pending video and marks it stored. */
    public void downloadVideo() {
        if (AppUtil.download(campaign.getVideoUrl(), AppUtil.mediaFile(context, "videos", campaign.getVideoName()))) {
            General.app().getDbManager().updateDownloadStatus(campaign.getCampaignId(), "video_download_status", "1");
        }
    }

    /** For a campaign marked downloaded: fetches its video again when the file is gone. */
    public void downloadCampaign() {
        if (!AppUtil.mediaFile(context, "videos", campaign.getVideoName()).isFile()) {
            AppUtil.download(campaign.getVideoUrl(), AppUtil.mediaFile(context, "videos", campaign.getVideoName()));
        }
    }
}
