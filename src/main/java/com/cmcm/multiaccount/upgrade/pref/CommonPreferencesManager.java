/*
 * Stores small values in the private preferences file common_preference_name through typed getters
 * and setters built on PreferencesManager. Most values come in pairs of last modify time and file
 * length, one pair per checked resource: popup upgrade, version, popup version, app recommendation
 * and app recommendation version. Alongside these are the Wi-Fi network id and state, the first
 * install time and the last upgrade dialog show time. Every setter calls commit() right after
 * writing, so each call is written on its own rather than batched with others.
 */
package com.cmcm.multiaccount.upgrade.pref;

import android.content.Context;

import com.cmcm.multiaccount.utils.AppUtils;

public class CommonPreferencesManager extends PreferencesManager {

    private static CommonPreferencesManager mInstance = null;

    private static final String COMMON_PREFERENCE_NAME = "common_preference_name";

    private CommonPreferencesManager() {
        super(AppUtils.getContext(), COMMON_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Created lazily on the first call, using the context from AppUtils rather than a caller's
     * context.
     */
    public static CommonPreferencesManager getInstance() {
        if (mInstance == null) {
            mInstance = new CommonPreferencesManager();
        }
        return mInstance;
    }

    /**
     * Keys for the popup-upgrade check pair; both getters below return -1 until a value has been
     * stored.
     */
    private static final String KEY_LAST_CHECK_POPUP_UPGRAGE_MODIFY_TIME = "key_last_check_popup_upgrage_modify_time";
    private static final String KEY_LAST_CHECK_POPUP_UPGRAGE_FILE_LENGTH = "key_last_check_popup_upgrage_file_length";

    public long getLastCheckPopupUpgradeModifyTime() {
        return getLong(KEY_LAST_CHECK_POPUP_UPGRAGE_MODIFY_TIME, -1);
    }

    public void setLastCheckPopupUpgradeModifyTime(long checkTime) {
        putLong(KEY_LAST_CHECK_POPUP_UPGRAGE_MODIFY_TIME, checkTime);
        commit();
    }

    public long getLastCheckPopupUpgradeFileLength() {
        return getLong(KEY_LAST_CHECK_POPUP_UPGRAGE_FILE_LENGTH, -1);
    }

    public void setLastCheckPopupUpgradeFileLength(long fileLength) {
        putLong(KEY_LAST_CHECK_POPUP_UPGRAGE_FILE_LENGTH, fileLength);
        commit();
    }


    private static final String KEY_USER_WIFI_NETWORK_ID = "key_user_wifi_network_id";

    public void setUserWifiNetworkId(int networkId) {
        putInt(KEY_USER_WIFI_NETWORK_ID, networkId);
        commit();
    }

    /**
     * Returns -1 when no network id has been saved.
     */
    public int getUserWifiNetWorkId() {
        return getInt(KEY_USER_WIFI_NETWORK_ID, -1);
    }


    private static final String KEY_USER_WIFI_STATE = "key_user_wifi_state";

    public void setUserWifiState(boolean isOpen) {
        putBoolean(KEY_USER_WIFI_STATE, isOpen);
        commit();
    }

    public boolean getUserWifiState() {
        // Defaults to false, so an unset state reads the same as a saved false.
        return getBoolean(KEY_USER_WIFI_STATE, false);
    }

    /**
     * Same modify-time and file-length pair for the version check, with -1 as the unset value for
     * both.
     */
    private static final String KEY_LAST_CHECK_VERSION_MODIFY_TIME = "key_last_check_version_modify_time";
    private static final String KEY_LAST_CHECK_VERSION_FILE_LENGTH = "key_last_check_version_file_length";

    public void setLastCheckVersionModifyTime(long checkTime) {
        putLong(KEY_LAST_CHECK_VERSION_MODIFY_TIME, checkTime);
        commit();
    }

    public long getLastCheckVersionModifyTime() {
        return getLong(KEY_LAST_CHECK_VERSION_MODIFY_TIME, -1);
    }

    public void setLastCheckVersionFileLength(long fileLength) {
        putLong(KEY_LAST_CHECK_VERSION_FILE_LENGTH, fileLength);
        commit();
    }

    public long getLastCheckVersionFileLength() {
        return getLong(KEY_LAST_CHECK_VERSION_FILE_LENGTH, -1);
    }

    /**
     * apk第一次安装的时间。
     */
    private static final String KEY_APK_FIRST_INSTALL_TIME = "key_apk_first_install_time";

    public void setApkFirstInstallTime(long time) {
        putLong(KEY_APK_FIRST_INSTALL_TIME, time);
        commit();
    }

    /**
     * Returns 0 rather than -1 when unset, unlike the check-pair getters above.
     */
    public long getApkFirstInstallTime() {
        return getLong(KEY_APK_FIRST_INSTALL_TIME, 0);
    }


    /**
     * Pair for the popup version check; both getters return -1 when unset.
     */
    private static final String KEY_LAST_CHECK_POPUP_VERSION_MODIFY_TIME = "key_last_check_popup_version_modify_time";
    private static final String KEY_LAST_CHECK_POPUP_VERSION_FILE_LENGTH = "key_last_check_popup_version_file_length";

    public void setLastCheckPopupVersionModifyTime(long checkTime) {
        putLong(KEY_LAST_CHECK_POPUP_VERSION_MODIFY_TIME, checkTime);
        commit();
    }

    public long getLastCheckPopupVersionModifyTime() {
        return getLong(KEY_LAST_CHECK_POPUP_VERSION_MODIFY_TIME, -1);
    }

    public void setLastCheckPopupVersionFileLength(long fileLength) {
        putLong(KEY_LAST_CHECK_POPUP_VERSION_FILE_LENGTH, fileLength);
        commit();
    }

    public long getLastCheckPopupVersionFileLength() {
        return getLong(KEY_LAST_CHECK_POPUP_VERSION_FILE_LENGTH, -1);
    }

    private static final String KEY_LAST_UPGRAGE_DIALOG_SHOW_TIME = "key_last_upgrade_dialog_show_time";

    public void setLastUpgradeDialogShowTime(long time) {
        putLong(KEY_LAST_UPGRAGE_DIALOG_SHOW_TIME, time);
        commit();
    }

    /**
     * Returns 0 when no show time has been stored.
     */
    public long getLastUpgradeDialogShowTime() {
        return getLong(KEY_LAST_UPGRAGE_DIALOG_SHOW_TIME, 0);
    }

    private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_MODIFY_TIME = "key_last_check_app_recommendation_modify_time";

    public void setLastCheckAppRecommendationModifyTime(long time) {
        putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_MODIFY_TIME, time);
        commit();
    }

    /**
     * The app recommendation pairs use mixed defaults: the modify-time getters return 0 when unset
     * while the file-length getters return -1, so an unset pair reads as 0 and -1.
     */
    public long getLastCheckAppRecommendationModifyTime() {
        return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_MODIFY_TIME, 0);
    }

    private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_FILE_LENGTH = "key_last_check_app_recommendation_file_length";

    public void setLastCheckAppRecommendationFileLength(long fileLength) {
        putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_FILE_LENGTH, fileLength);
        commit();
    }

    public long getLastCheckAppRecommendationFileLength() {
        return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_FILE_LENGTH, -1);
    }

    private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_MODIFY_TIME = "key_last_check_app_recommendation_version_modify_time";

    public void setLastCheckAppRecommendationVersionModifyTime(long time) {
        putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_MODIFY_TIME, time);
        commit();
    }

    /**
     * Defaults to 0, matching the other app recommendation modify time.
     */
    public long getLastCheckAppRecommendationVersionModifyTime() {
        return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_MODIFY_TIME, 0);
    }

    private static final String KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_FILE_LENGTH = "key_last_check_app_recommendation_version_file_length";

    public void setLastCheckAppRecommendationVersionFileLength(long fileLength) {
        putLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_FILE_LENGTH, fileLength);
        commit();
    }

    /**
     * Returns -1 when unset, like the other file-length getters in this class.
     */
    public long getLastCheckAppRecommendationVersionFileLength() {
        return getLong(KEY_LAST_CHECK_APP_RECOMMENDATION_VERSION_FILE_LENGTH, -1);
    }

}
