/*
 * Keeps upgrade state saved from cloud settings in the private preferences file
 * preference_upgrade_cloud_setting. This covers the last server modify time and content length,
 * the notification show and upgrade start times, a directory-access flag, the last JSON parse
 * time, and the last seen version strings of three setting kinds. Each setter commits immediately
 * after writing its value.
 */
package com.cmcm.multiaccount.upgrade.pref;

import android.content.Context;

import com.cmcm.multiaccount.utils.AppUtils;

/**
 * 云控设置—升级相关的保存信息
 */

public class UpgradePreference extends PreferencesManager {

    private static final String PREFERENCE_NAME = "preference_upgrade_cloud_setting";
    private static UpgradePreference mInstance = null;

    private UpgradePreference() {
        super(AppUtils.getContext(), PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lazily created on the first call, with the context from AppUtils.
     */
    public static UpgradePreference getInstance() {
        if (mInstance == null) {
            mInstance = new UpgradePreference();
        }
        return mInstance;
    }

    private static final String KEY_LAST_SERVER_MODIFY_TIME = "key_last_server_modify_time";
    private static final String KEY_LAST_SERVER_CONTENT_LENGTH = "key_last_server_content_length";
    private static final String KEY_LAST_NOTIFY_SHOW_TIME = "key_last_notify_show_time";
    private static final String KEY_LAST_START_UPGRADE_TIME = "key_last_start_upgrade_time";
    private static final String KEY_IS_ACCESS_DIR_NOW = "key_is_access_dir_now";
    private static final String KEY_LAST_PARSER_JSON_TIME = "key_last_parser_json_time";

    /**
     * Returns -1 until a server modify time has been saved; the content length below uses the same
     * default.
     */
    public long getLastServerModifyTime() {
        return getLong(KEY_LAST_SERVER_MODIFY_TIME, -1);
    }

    public void setLastServerModifyTime(long serverModifyTime) {
        putLong(KEY_LAST_SERVER_MODIFY_TIME, serverModifyTime);
        commit();
    }

    public long getLastServerContentLength() {
        return getLong(KEY_LAST_SERVER_CONTENT_LENGTH, -1);
    }

    public void setLastServerContentLength(long contentLength) {
        putLong(KEY_LAST_SERVER_CONTENT_LENGTH, contentLength);
        commit();
    }

    /**
     * Returns 0 when unset, so an elapsed time computed as now minus this value equals the full
     * current time on the first check.
     */
    public long getLastShowNotifyTime() {
        return getLong(KEY_LAST_NOTIFY_SHOW_TIME, 0);
    }

    public void setLastShowNotifyTime(long contentLength) {
        putLong(KEY_LAST_NOTIFY_SHOW_TIME, contentLength);
        commit();
    }

    public long getLastStartUpgradeTime() {
        return getLong(KEY_LAST_START_UPGRADE_TIME, 0);
    }

    public void setLastStartUpgradeTime(long contentLength) {
        putLong(KEY_LAST_START_UPGRADE_TIME, contentLength);
        commit();
    }

    public void setIsUpdateDirAccessing(boolean value) {
        putBoolean(KEY_IS_ACCESS_DIR_NOW, value);
        commit();
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public boolean getIsUpdateDirAccessing() {
        return getBoolean(KEY_IS_ACCESS_DIR_NOW, false);
    }

    /**
     * Returns -1 until a parse time is saved, unlike the 0 default of the show and start times
     * above.
     */
    public long getLastParserJsonTime() {
        return getLong(KEY_LAST_PARSER_JSON_TIME, -1);
    }

    public void setLastParserJsonTime(long time) {
        putLong(KEY_LAST_PARSER_JSON_TIME, time);
        commit();
    }


    private static final String KEY_LAST_UPGRADE_SETTING_VERSION = "key_last_upgrade_setting_version";

    public void setLastUpgradeSettingVersion(String version) {
        putString(KEY_LAST_UPGRADE_SETTING_VERSION, version);
        commit();
    }

    /**
     * Returns an empty string until a version is saved; the two version getters below share this
     * default.
     */
    public String getLastUpgradeSettingVersion() {
        return getString(KEY_LAST_UPGRADE_SETTING_VERSION, "");
    }

    /**
     * 上次弹框升级配置的版本
     */

    private static final String KEY_LAST_UPGRADE_POPUP_SETTING_VERSION = "key_last_upgrade_popup_setting_version";

    public void setLastUpgradePopupSettingVersion(String version) {
        putString(KEY_LAST_UPGRADE_POPUP_SETTING_VERSION, version);
        commit();
    }

    public String getLastUpgradePopupSettingVersion() {
        return getString(KEY_LAST_UPGRADE_POPUP_SETTING_VERSION, "");
    }

    /**
     * 上次app推荐配置的版本
     */

    private static final String KEY_LAST_APP_RECOMMENDATION_VERSION = "key_last_app_recommendation_version";

    public void setLastAppRecommendationVersion(String version) {
        putString(KEY_LAST_APP_RECOMMENDATION_VERSION, version);
        commit();
    }

    public String getLastAppRecommendationVersion() {
        return getString(KEY_LAST_APP_RECOMMENDATION_VERSION, "");
    }

}
