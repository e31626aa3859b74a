package com.vv.monetizationsdk.services;

/** The campaign set's version: campaigns stored with another maintain_id are cleaned up. */
public class CampaignChecker {
    public static String db_version_pref = "0";
}
