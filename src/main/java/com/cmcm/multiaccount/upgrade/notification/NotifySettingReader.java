/*
 * Supplies the notification setting, preferring a copy saved in the app's private files and
 * falling back to a JSON asset bundled with the app. Both are parsed into NotifySetting on demand
 * and cached. getNotifySetting retries the private file on each call while no cloud copy has
 * loaded, and retries the asset until it parses once.
 */
package com.cmcm.multiaccount.upgrade.notification;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;

public class NotifySettingReader {

    private static final String CLOUD_NOTIFY_SETTING_SAVE_FILE_NAME = "cloud_notify_setting_ml.json";
    private static final String LOCAL_NOTIFY_SETTING_FILE_NAME = "local_notify_setting_ml.json";

    private NotifySetting mDefaultNotifySetting;
    private NotifySetting mCloudNotifySetting;
    private Context mContext;
    private static NotifySettingReader sInstance;

    public static synchronized NotifySettingReader getInstance() {
        if (sInstance == null) {
            sInstance = new NotifySettingReader();
        }
        return sInstance;
    }

    private NotifySettingReader() {
        mContext = AppUtils.getContext();
    }

    /**
     * Any read or parse failure is swallowed, leaving mDefaultNotifySetting null; getNotifySetting
     * then returns null and the next call tries again.
     */
    private void initDefaultSetting() {
        InputStream is = null;
        try {
            is = mContext.getAssets().open(LOCAL_NOTIFY_SETTING_FILE_NAME);
            String json = IoUtils.readFully(is);
            mDefaultNotifySetting = JsonUtil.parseObject(json, NotifySetting.class);
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A missing or unparseable file is only logged, leaving mCloudNotifySetting null so the
     * bundled default is used instead.
     */
    private void initCloudNotifySetting() {
        InputStream is = null;
        try {
            is = mContext.openFileInput(CLOUD_NOTIFY_SETTING_SAVE_FILE_NAME);
            String json = IoUtils.readFully(is);
            mCloudNotifySetting = JsonUtil.parseObject(json, NotifySetting.class);
        } catch (Exception e) {
            LogUtils.LOGD("NotifySettingReader", "no cloud notification setting found");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized so concurrent calls do not load and assign the shared fields at the same time.
     * Once a cloud copy loads, it takes precedence for the life of the instance, even over an
     * already cached default.
     */
    public synchronized NotifySetting getNotifySetting() {
        if (mCloudNotifySetting == null) {
            initCloudNotifySetting();
        }
        if (mCloudNotifySetting != null) {
            return mCloudNotifySetting;
        } else {
            // if no cloud notifysetting, use default notifysetting
            if (mDefaultNotifySetting == null) {
                initDefaultSetting();
            }
            return mDefaultNotifySetting;
        }
    }
}
