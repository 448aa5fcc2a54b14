/*
 * Decides whether the downloaded recommendation version file describes a new version by comparing
 * its MD5 marker with the one last stored in UpgradePreference. The check has a side effect: when
 * it reports a change it stores the new marker, so the next call on the same file returns false.
 * The instance is a lazily created singleton whose file path is fixed when it is constructed, from
 * the app's files directory.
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

/**
 *
 * Appclone软件推荐版本json文件解析类
 *
 */
public class AppRecommendationVersionJsonParser {
    private static final String STORAGE_NAME = "appclone_cloud_app_recommendation_version.json";
    private static AppRecommendationVersionJsonParser sInstance = null;

    private String mJsonPath = AppUtils.getContext().getFilesDir()
            .getAbsolutePath() + File.separator + STORAGE_NAME;

    private AppRecommendationVersionJsonParser() {
    }

    public static AppRecommendationVersionJsonParser getInstance() {
        if (sInstance == null) {
            sInstance = new AppRecommendationVersionJsonParser();
        }
        return sInstance;
    }

    /**
     * 判断软件推荐配置版本是否改变
     *
     * @return true：软件推荐配置版本改变
     * @return false：软件推荐配置版本没有改变
     */
    public boolean isUpgradeSettingVersionChanged() {
        if (mJsonPath == null) {
            return false;
        }

        File fi = new File(mJsonPath);
        boolean needUpdate = false;
        InputStream inputStream = null;
        try {
            // A missing file leaves needUpdate false, so the check reports no change until the
            // file exists.
            if (fi.exists()) {
                inputStream = new FileInputStream(fi);
                String strCloudSettingVersionJson = IoUtils
                        .readFully(inputStream);
                AppRecommendationVersionBean cloudSettingVersionBean = JsonUtil
                        .parseObject(strCloudSettingVersionJson,
                                AppRecommendationVersionBean.class);

                if (cloudSettingVersionBean != null) {
                    String versionCodeNew = cloudSettingVersionBean
                            .getUpgradeSettingVersion();
                    String versionCodeOld = UpgradePreference.getInstance().getLastAppRecommendationVersion();
                    // A null marker is ignored. Otherwise any value that differs from the stored
                    // one counts as a change, whatever the stored value is.
                    if (versionCodeNew != null) {
                        LogUtils.LOGD("AppRecommendationVersionJsonParser",
                                "upgrade setting version: from " + versionCodeOld
                                        + " to " + versionCodeNew);
                        if (!versionCodeNew.equals(versionCodeOld)) {
                            needUpdate = true;
                            // The marker is saved before returning, so a caller that does not act
                            // on true will not get true again for this marker.
                            UpgradePreference.getInstance()
                                    .setLastAppRecommendationVersion(versionCodeNew);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A read failure happens before any marker is stored, so the method returns false.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return needUpdate;
    }
}
