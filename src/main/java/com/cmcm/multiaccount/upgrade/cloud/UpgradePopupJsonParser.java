/*
 * Loads popup-upgrade settings from a JSON file in the app's private files directory and caches
 * the parsed object in a process-wide singleton. getUpgradPopupSettings checks the file and
 * decides whether to re-read it through updateUpgradeSetting, which parses the file and replaces
 * the cache only when parsing yields an object. A missing file clears the cache and returns null.
 * Both methods read and write the shared field mPopupUpgradeSettings.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class UpgradePopupJsonParser {
    /**
     * Cached parse result shared by both methods; it is public, so other code can also read or
     * replace it without going through the file checks.
     */
    public PopupUpgradeSettings mPopupUpgradeSettings = null;
    private static final String STORAGE_NAME = "appclone_cloud_popup_upgrade_setting.json";

    private static UpgradePopupJsonParser mInstance = null;

    private String mCloudjsonpath = null;

    /**
     * The first call builds the instance from AppUtils.getContext(), so that context must already
     * be available at that point.
     */
    public static synchronized UpgradePopupJsonParser getInstance() {
        if (null == mInstance) {
            mInstance = new UpgradePopupJsonParser(AppUtils.getContext());
        }
        return mInstance;
    }

    private UpgradePopupJsonParser(Context context) {
        mCloudjsonpath = context.getFilesDir().getAbsolutePath() + File.separator
                + STORAGE_NAME;
    }

    public PopupUpgradeSettings getUpgradPopupSettings() {
        PopupUpgradeSettings copy = null;
        File fi = new File(mCloudjsonpath);
        // When the file is absent, the cache is cleared as well, so a deleted file yields null
        // instead of stale settings.
        if (null != mCloudjsonpath && fi.exists()) {
            long now = System.currentTimeMillis();
            long delta = now - fi.lastModified();
            // Re-reads when nothing is cached or the file was last modified within the last 24
            // hours (24 * 3600 * 1000 = 86,400,000 ms); an older file keeps the cached object.
            if (null == mPopupUpgradeSettings || delta < 24 * 3600 * 1000) {
                updateUpgradeSetting();
            }
            copy = mPopupUpgradeSettings;
        } else {
            copy = mPopupUpgradeSettings = null;
        }
        return copy;
    }

    /**
     * Reads the whole file and parses it into PopupUpgradeSettings. A null parse result keeps the
     * previous cached value. Any exception is printed and swallowed, which also leaves the cache
     * unchanged.
     */
    private void updateUpgradeSetting() {
        InputStream inputStream = null;
        File fi = new File(mCloudjsonpath);
        try {
            if (fi.exists()) {
                inputStream = new FileInputStream(fi);
            }
            if (null != inputStream) {
                String in = IoUtils.readFully(inputStream);
                PopupUpgradeSettings upgradingSettings = JsonUtil.parseObject(in, PopupUpgradeSettings.class);

                if (null != upgradingSettings) {
                    mPopupUpgradeSettings = upgradingSettings;
                    LogUtils.LOGD("UpgradePopupJsonParser", "AppUpgradeBean updated..");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing happens in finally so the stream is released even when reading or parsing
            // throws.
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
