/*
 * Detects whether the cloud upgrade setting version has changed. It reads a JSON version file from
 * the app's files directory, parses it into VersionBean and compares its MD5 with the last value
 * kept in UpgradePreference. When the two differ, the new value is saved at once, so each change
 * is reported by exactly one call until the file's MD5 changes again.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import com.cmcm.multiaccount.upgrade.pref.UpgradePreference;
import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class VersionJsonParser {
    private static final String STORAGE_NAME = "appclone_cloud_setting_version.json";

    private static VersionJsonParser sInstance = null;

    private String mJsonPath = null;

    /**
     * Creates the instance on first use, taking the files directory from AppUtils.getContext().
     */
    public static VersionJsonParser getInstance() {
        if (null == sInstance) {
            sInstance = new VersionJsonParser();
        }
        return sInstance;
    }
    
    private VersionJsonParser() {
        mJsonPath = AppUtils.getContext().getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    /**
     * Returns false when the file is missing, parses to null, has no MD5, or matches the stored
     * value; an IOException is printed and also gives false. For example, with "a" stored and "b"
     * in the file, the result is true and "b" is stored, so the next call returns false. If
     * nothing has been stored yet, any non-null MD5 counts as a change.
     */
    public boolean isUpgradeSettingVersionChanged() {
        boolean result = false;
        if (null == mJsonPath) {
            return result;
        }

        File fi = new File(mJsonPath);
        try {
            if (fi.exists()) {
                InputStream inputStream = new FileInputStream(fi);
                try {
                String in = IoUtils.readFully(inputStream);
                VersionBean versionBean = JsonUtil.parseObject(in, VersionBean.class);

                if (null != versionBean) {
                    String newVersion = versionBean.getUpgradeSettingVersion();
                    String oldVersion = UpgradePreference.getInstance().getLastUpgradeSettingVersion();
                    if (null != newVersion) {
                        LogUtils.LOGD("VersionJsonParser", "upgrade setting version: from " + oldVersion + " to " + newVersion);
                        if (!newVersion.equals(oldVersion)) {
                            result = true;
                            // Storing before returning is what makes the change report one-shot;
                            // removing it would make every later call return true.
                            UpgradePreference.getInstance().setLastUpgradeSettingVersion(newVersion);
                        }
                    }
                }
                } finally {
                    // The inner finally closes the stream even if parsing throws. An IOException
                    // from close reaches the outer catch.
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
