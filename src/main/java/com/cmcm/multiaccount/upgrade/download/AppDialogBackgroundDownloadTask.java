/*
 * Runs as a thread that fetches an upgrade APK in the background, but only when all of these hold:
 * AppUtils.isInvalidChannel() is true, the popup upgrade settings are parsed, the APK URL is
 * non-empty, the installed versionCode is at or below the configured threshold, and no file with
 * the expected MD5 already sits at the download path. The static isAPKDownloading flag lets only
 * one such thread proceed at a time. It is set under the class lock and cleared before each return
 * shown and after the download call.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.cloud.PopupUpgradeSettings;
import com.cmcm.multiaccount.upgrade.cloud.UpgradePopupJsonParser;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.support.util.Md5Utils;

import java.io.File;
import java.io.IOException;

public class AppDialogBackgroundDownloadTask extends Thread {
    private static String TAG = AppDialogBackgroundDownloadTask.class.getSimpleName();
    private Context mContext;
    public static volatile boolean isAPKDownloading = false;

    public AppDialogBackgroundDownloadTask() {
        mContext = AppUtils.getContext();
    }

    @Override
    public void run() {
        // The check and the set happen together under the class lock, so two threads started at
        // once cannot both pass; the one that loses simply returns.
        synchronized (AppDialogBackgroundDownloadTask.class) {
            if (isAPKDownloading) {
                return;
            }
            isAPKDownloading = true;
        }
        // When this is false nothing is downloaded and the flag is just cleared.
        if (AppUtils.isInvalidChannel()) {
            PopupUpgradeSettings settings = UpgradePopupJsonParser.getInstance()
                    .getUpgradPopupSettings();
            if (null == settings) {
                LogUtils.LOGD(TAG, "isDomesticVer and json is not proper yet...");
                isAPKDownloading = false;
                return;
            }
            String url = settings.getApkUrl();
            long verLow = settings.getForceDialogVersionLow();
            String md5 = settings.getApkMD5();

            if (TextUtils.isEmpty(url)) {
                isAPKDownloading = false;
                LogUtils.LOGD(TAG, "isDomesticVer and url is not proper yet...");
                return;
            }

            if (!ifCurrApkVerIsLow(verLow)) {
                isAPKDownloading = false;
                LogUtils.LOGD(TAG, "isDomesticVer and apk ver is high enough...");
                return;
            }

            String downloadPath = UpgradeDownloader.getInstance(AppUtils.getContext())
                    .getSavePath(url);
            File file = new File(downloadPath);
            try {
                // An IOException while hashing is printed and the download goes ahead, as it does
                // for any digest mismatch.
                if (file.exists() && Md5Utils.getFileMd5(file).equals(md5)) {
                    LogUtils.LOGD(TAG, "isDomesticVer and apk file is already exists and fine...");
                    isAPKDownloading = false;
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            LogUtils.LOGD(TAG, "isDomesticVer and downloadUpgradeApp is called...");
            UpgradeDownloader.getInstance(AppUtils.getContext()).downloadUpgradeApp(url, md5);
        }

        isAPKDownloading = false;
    }

    /**
     * Returns true only when verLow is at least 1 and the installed versionCode is not above it:
     * versionCode 120 with verLow 120 gives true, and with verLow 119 gives false. A missing
     * package entry also gives false.
     */
    private boolean ifCurrApkVerIsLow(long verLow) {
        boolean goDown = false;
        if (verLow >= 1) {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(mContext.getPackageName(),
                        0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return goDown;
            }
            long ver = packageInfo.versionCode;
            LogUtils.LOGD("AutoDownloadTask", "current ver=" + ver + ", verlow" + verLow);
            if (ver <= verLow) {
                goDown = true;
                return goDown;
            } else {
                LogUtils.LOGD("AutoDownloadTask", "当前SD card中apk足够新 退出");
            }
        }
        return goDown;
    }
}
