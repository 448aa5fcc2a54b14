package com.cmcm.orion.picks.down.control;

/**
 * Stands in for the ad SDK's app download controller (not in the tree): it only keeps the network
 * type its download manager works on.
 */
public class DownloadController {

    private static final DownloadController INSTANCE = new DownloadController();

    private final DownloadManager downloadManager = new DownloadManager();

    public static DownloadController getInstance() {
        return INSTANCE;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public static class DownloadManager {
        private int networkType;

        /** As com.cmcm.support.NetworkUtils.getNetworkType gives it: 0 none, 2 Wi-Fi, ... */
        public void setNetworkType(int networkType) {
            this.networkType = networkType;
        }

        public int getNetworkType() {
            return networkType;
        }
    }
}
