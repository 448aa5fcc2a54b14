/*
 * Holds shared constants for the upgrade module: local file names for downloaded cloud settings,
 * pull delays and intervals in milliseconds, storage-location codes, and helpers that build the
 * APK download directory from a storage root.
 */
package com.cmcm.multiaccount.upgrade.common;

import com.cmcm.multiaccount.upgrade.util.StorageUtil;

import java.io.File;

public class Constants {
    public static final boolean IS_MOBILE = true;

    public static final String ACTION_NOTIFICATION_SHOWA_IMPL = "com.cmcm.multiaccount.showAImpl";
    public static final String ACTION_NOTIFICATION_SHOWB_IMPL = "com.cmcm.multiaccount.showBImpl";

    /**
     * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    public static final long TRY_UPDATE_TIME_LIMIT = 1 * 24 * 60 * 60 * 1000;//1day

    public static final String APP_PACKAGE_NAME = "com.cmcm.multiaccount";

    public static final String APK_NAME_PREFIX = "CMAppClone-";

    public static final String STORAGE_DIR_NAME = APP_PACKAGE_NAME;

    public static final String DEFULAT_CHANNEL = "default";

    public static final String CHINA_CHANNEL_SYMBOL = "200000";

    /**
     * Appended to the storage root by getFileDir.
     */
    public static final String STORAGE_APK_PATH = "/com.cmcm.multiaccount/update";

    /**
     * Location codes passed through to StorageUtil.getStorageDirectory.
     */
    public static final int STORAGE_LOCATION_INTERNAL_SDCARD = 100;
    public static final int STORAGE_LOCATION_EXTERNAL_SDCARD = 101;
    public static final int STORAGE_LOCATION_INTERNAL = 102;

    public static final String KC_AP_PREFIX = "LBKC_";

    public static File getCurStorageDirectory(int curStorageLocationType) {
        File curStorageFile = StorageUtil.getStorageDirectory(curStorageLocationType);
        return curStorageFile;
    }

    /**
     * Joins the root's string form with STORAGE_APK_PATH. For example, a root of /sdcard gives
     * /sdcard/com.cmcm.multiaccount/update.
     */
    public static String getFileDir(int curStorageLocationType) {
        String testJarPath = getCurStorageDirectory(curStorageLocationType) + STORAGE_APK_PATH;
        return testJarPath;
    }

    /**
     * The popup-setting pull first runs after 1,500 ms and then repeats every 12 × 60 × 60 × 1000
     * = 43,200,000 ms.
     */
    public static final long PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_FIRST_DELAY = 1500;

    public static final long PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_INTERVAL = 12 * 60 * 60 * 1000;
    
    
    /**
     * 云端更新强升配置文件的存储名称
     */
    public static final String CLOUD_UPGRADE_SETTING_SAVE_FILE_NAME = "appclone_cloud_upgrade_setting_ml.json";
    
    /**
     * 云端配置的版本信息存储文件
     */
    public static final String CLOUD_SETTING_VERSION_SAVE_FILE_NAME = "appclone_cloud_setting_version.json";
    
    /**
     * 本地配置文件的名称
     */
    public static final String LOCAL_CLOUD_SETTING_CONFIG_FILE_NAME = "local_cloud_setting_config.json";

    public static final String CLOUD_POPUP_SETTING_VERSION_SAVE_FILE_NAME = "appclone_cloud_popup_setting_version.json";

    /**
     * Same name that UpgradePopupJsonParser hard-codes as its own STORAGE_NAME, so both must
     * change together.
     */
    public static final String CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME = "appclone_cloud_popup_upgrade_setting.json";
    public static final String CLOUD_APP_RECOMMENDATION_VERSION_SAVE_FILE_NAME = "appclone_cloud_app_recommendation_version.json";
    public static final String CLOUD_APP_RECOMMENDATION_SAVE_FILE_NAME = "appclone_cloud_app_recommendation.json";

    /**
     * 43,200,000 ms, which is 12 hours.
     */
    public static final long PULL_CLOUD_UPGRADE_SETTING_INTERVAL = 12 * 60 * 60 * 1000;
    public static final long PULL_CLOUD_UPGRADE_SETTING_FIRST_DELAY = 1000;

    /**
     * 86,400,000 ms, which is 24 hours.
     */
    public static final long PULL_CLOUD_APP_RECOMMENDATION_INTERVAL = 24 * 60 * 60 * 1000;
    public static final long PULL_CLOUD_APP_RECOMMENDATION_FIRST_DELAY = 1000;


    public static final String CLOUD_FEATURE_CONFIG_SAVE_FILE_NAME = "appclone_cloud_feature_config.json";

    public static final long PULL_CLOUD_FEATURE_CONFIG_FIRST_DELAY = 1000;

    /**
     * 86,400,000 ms, which is 24 hours.
     */
    public static final long PULL_CLOUD_FEATURE_CONFIG_INTERVAL = 24 * 60 * 60 * 1000;
}
