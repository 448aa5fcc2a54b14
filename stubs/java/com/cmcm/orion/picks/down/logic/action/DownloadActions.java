package com.cmcm.orion.picks.down.logic.action;

/** Stands in for the ad SDK's download broadcast actions (not in the tree). */
public class DownloadActions {
    public static final String ACTION_DOWNLOAD_CONTROL = "download.app.SDK.DOWNLOAD_CONTROL";
    public static final String ACTION_NETWORK_CHANGE = "download.app.SDK.NETWORK_CHANGE";
}
