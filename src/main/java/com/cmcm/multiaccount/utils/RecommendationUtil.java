/*
 * Reads cloud-delivered configuration to decide which apps to recommend and whether a service
 * should run in the foreground. The recommendation list is chosen by the device's MCC first, then
 * by install channel range, then by an entry named others. hasRecommendationChanged compares the
 * latest cloud modify time with a copy kept in AppPrefs and updates that copy when they differ.
 */
package com.cmcm.multiaccount.utils;

import com.cmcm.common.statistics.DeviceInfo;
import com.cmcm.multiaccount.upgrade.cloud.AppRecommendationBean;
import com.cmcm.multiaccount.upgrade.cloud.AppRecommendationJsonParser;
import com.cmcm.multiaccount.upgrade.cloud.AppRecommendationSettings;
import com.cmcm.multiaccount.upgrade.cloud.FeatureConfigBean;
import com.cmcm.multiaccount.upgrade.cloud.FeatureConfigJsonParser;
import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class RecommendationUtil {

    private static final String TAG = LogUtils.buildClassTag(RecommendationUtil.class);

    public static boolean hasRecommendationChanged(){
        long default_value = 0L;
        long oldModifyTime = AppPrefs.loadLong("key_last_app_list_update_time", default_value);
        long lastModifyTime = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationModifyTime();
        //是否应该更新
        boolean isChanged = false;
        // A cloud time of 0 never counts as a change. A new time is saved at once, so the same
        // change is reported only on the first call.
        if (lastModifyTime != 0L && oldModifyTime != lastModifyTime) {
            LogUtils.debug(TAG,"cloud app recommendation changed");
            AppPrefs.saveLong("key_last_app_list_update_time", lastModifyTime);//更新本地时间戳
            isChanged = true;
        }

        return isChanged;
    }

    public static List<String> getTopAppList(){
        List<String> topAppList = null;
        AppRecommendationJsonParser jsonParser = AppRecommendationJsonParser.getInstance();
        AppRecommendationSettings appRecommendationSettings = jsonParser.getAppRecommendation();
        if (appRecommendationSettings != null) {
            List<AppRecommendationBean> itemList = appRecommendationSettings.getApp_recommendation();
            if (itemList != null) {
                int mcc = DeviceInfo.getMcc(AppUtils.getContext());
                // The born channel must parse as a decimal long, or NumberFormatException escapes
                // this method.
                long channel = Long.parseLong(AppUtils.getBornChannel());

                boolean isMatchMCC = false;
                boolean isMatchChannel = false;
                LogUtils.debug(TAG,"getTopAppList: MCC is " + mcc + ", channel is " + channel);

                // An MCC of 0 skips matching by country; otherwise the first item with an equal
                // MCC wins.
                if (mcc != 0) {
                    for (AppRecommendationBean item : itemList) {
                        if (mcc == item.getMcc()) {
                            // The list is copied, so callers can change it without touching the
                            // parsed settings.
                            topAppList = new ArrayList<String>(item.getTop_apps());
                            isMatchMCC = true;
                            LogUtils.debug(TAG,"getTopAppList: MCC matched " + mcc);
                            break;
                        }
                    }
                }

                if (!isMatchMCC) {
                    for (AppRecommendationBean item : itemList) {
                        // Channel bounds are inclusive: channel 200 matches an item with
                        // channelFrom 100 and channelTo 300.
                        if (channel >= item.getChannelFrom() && channel <= item.getChannelTo()) {
                            topAppList = new ArrayList<String>(item.getTop_apps());
                            isMatchChannel = true;
                            LogUtils.debug(TAG,"getTopAppList: channel matched " + channel);
                            break;
                        }
                    }
                }

                // Falls back to the entry named others. If there is none, or there are no settings
                // or item list, the result stays null.
                if (!isMatchMCC && !isMatchChannel) {
                    for (AppRecommendationBean item : itemList) {
                        if (item.getName().equals("others")) {
                            topAppList = new ArrayList<String>(item.getTop_apps());
                            LogUtils.debug(TAG,"getTopAppList: using others config");
                            break;
                        }
                    }
                }
            }
        }

        return topAppList;
    }

    public static boolean shouldRunInForeground() {
        // Defaults to true; only an explicit 0 in the feature config turns it off, so a missing
        // config keeps the service in the foreground.
        boolean shouldRunInForeground = true;
        FeatureConfigBean bean = FeatureConfigJsonParser.getInstance().getFeatureConfig();
        if (bean != null) {
            int config = bean.getRunServiceInForeground();
            if (config == 0) {
                shouldRunInForeground = false;
            }
        }
        LogUtils.debug(TAG,shouldRunInForeground ? "should run service in foreground" : "should NOT run service in foreground");
        return shouldRunInForeground;
    }

}
