/*
 * Supplies parsed cloud upgrade settings from a JSON file in the app's files directory and caches
 * the parsed object in a process-wide singleton. getUpgradingSettings reuses the cache for up to a
 * minute after the last successful parse, whose time is kept in UpgradePreference. After that it
 * reads and parses the file again.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.pref.UpgradePreference;
import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class UpgradeJsonParser {
    private static final String STORAGE_NAME = "appclone_cloud_upgrade_setting_ml.json";
    private static UpgradeJsonParser mInstance;
    private String mCloudjsonpath = null;
    public UpgradingSettings mUpgradingSettings = null;

    private UpgradeJsonParser(Context sContext) {
        this.mCloudjsonpath = sContext.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    public static synchronized UpgradeJsonParser getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradeJsonParser(AppUtils.getContext());
        }
        return mInstance;
    }

    /**
     * Returns null when nothing has been parsed yet and the file is missing or cannot be parsed. A
     * failed re-read keeps the previous object. Example: parsed at t, a call at t+30 s returns the
     * cache, and a call at t+61 s reads the file again.
     */
    public UpgradingSettings getUpgradingSettings() {
        if (this.mUpgradingSettings == null || isUpSettingOverOneMin()) {
            updateUpgradeSetting();
        } else {
            LogUtils.LOGD("UpgradeJsonParser", "new upgrade setting not over one min, using old setting");
        }
        return this.mUpgradingSettings;
    }

    private boolean isUpSettingOverOneMin() {
        // The timestamp is persisted, but a new process still reads the file on its first call
        // because mUpgradingSettings starts null. A clock set backwards makes the difference
        // negative, which keeps the cache.
        return System.currentTimeMillis() - UpgradePreference.getInstance().getLastParserJsonTime() > 60000;
    }

    private void updateUpgradeSetting() {
        if (this.mCloudjsonpath != null) {
            File fi = new File(this.mCloudjsonpath);
            InputStream inputStream = null;
            try {
                if (fi.exists()) {
                    inputStream = new FileInputStream(fi);
                }
                if (inputStream != null) {
                    String json = IoUtils.readFully(inputStream);
                    UpgradingSettings upgradingSettings = (UpgradingSettings) JsonUtil.parseObject(json, UpgradingSettings.class);
                    // The cache and the timestamp change only after a successful parse, so a
                    // missing or bad file is tried again on every call.
                    if (upgradingSettings != null) {
                        this.mUpgradingSettings = upgradingSettings;
                        UpgradePreference.getInstance().setLastParserJsonTime(System.currentTimeMillis());
                        LogUtils.LOGD("UpgradeJsonParser", "UpgradingSettings updated..");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
