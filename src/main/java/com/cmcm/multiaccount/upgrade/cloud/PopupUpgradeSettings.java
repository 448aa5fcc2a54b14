/*
 * Holds the upgrade popup settings: the target version name and code, the APK download URL with
 * its size and MD5, a list of new-version explanation entries, a notification interval, and a
 * low/high version pair for a forced dialog. Apart from getApkName, every member is a plain getter
 * or setter over these fields. The class adds no validation, so zero and null values pass straight
 * through to callers.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import java.util.List;

public class PopupUpgradeSettings {
    private String versionName;
    private long forceDialogVersionLow;
    private long forceDialogVersionHigh;
    private int apkSize;
    private String apkMD5;
    private List<NewVersionExplainBean> newVersionExplain;
    private long versionCode;
    private String apkUrl;
    private int notifyInterval;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getForceDialogVersionLow() {
        return forceDialogVersionLow;
    }

    public void setForceDialogVersionLow(long forceDialogVersionLow) {
        this.forceDialogVersionLow = forceDialogVersionLow;
    }

    public long getForceDialogVersionHigh() {
        return forceDialogVersionHigh;
    }

    public void setForceDialogVersionHigh(long forceDialogVersionHigh) {
        this.forceDialogVersionHigh = forceDialogVersionHigh;
    }

    public int getApkSize() {
        return apkSize;
    }

    public void setApkSize(int apkSize) {
        this.apkSize = apkSize;
    }

    public String getApkMD5() {
        return apkMD5;
    }

    public void setApkMD5(String apkMD5) {
        this.apkMD5 = apkMD5;
    }

    public List<NewVersionExplainBean> getNewVersionExplain() {
        return newVersionExplain;
    }

    public void setNewVersionExplain(List<NewVersionExplainBean> newVersionExplain) {
        this.newVersionExplain = newVersionExplain;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public int getNotifyInterval() {
        return notifyInterval;
    }

    public void setNotifyInterval(int notifyInterval) {
        this.notifyInterval = notifyInterval;
    }

    public String getApkName() {
        String apkName = null;
        if (apkUrl == null) {
            apkName = null;
        } else {
            // Starts just past the last '/'; with no '/' this is 0,
            // and the whole URL is used.
            int startIndex = apkUrl.lastIndexOf("/") + 1;
            int endIndex = apkUrl.length();

            apkName = apkUrl.substring(startIndex, endIndex);
        }
        return apkName;
    }
}
