/*
 * Lazily loads recommendation settings from a JSON file in the app's private files directory and
 * caches the parsed result in a process-wide singleton. getAppRecommendation decides whether to
 * reparse by comparing the last-modify time stored in CommonPreferencesManager with the time
 * recorded at the last parse. updateAppRecommendation does the file read and the JSON parse. A
 * missing file clears the cache and yields null, while a parse that throws or returns null keeps
 * whatever was cached before.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 软件推荐json解析
 *
 */
public class AppRecommendationJsonParser {
    private static final String STORAGE_NAME = "appclone_cloud_app_recommendation.json";
    private String mCloudjsonpath = null;
    /**
     * Public, so code reading this field directly gets the last cached value without the freshness
     * check done by getAppRecommendation.
     */
    public AppRecommendationSettings mAppRecommendationSettings = null;
    private static AppRecommendationJsonParser mInstance = null;
    /**
     * The preference timestamp seen at the last reload; it starts at 0, and the first call reloads
     * anyway because the cache is still null.
     */
    private long mLastUpdateTime;

    private AppRecommendationJsonParser(Context ctx) {
        // getFilesDir may return null; the path then stays null and getAppRecommendation tries to
        // build it again on each call.
        if (ctx.getFilesDir() != null) mCloudjsonpath = ctx.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
    }

    public synchronized static AppRecommendationJsonParser getInstance() {
        if (mInstance == null) {
            mInstance = new AppRecommendationJsonParser(AppUtils.getContext());
        }

        return mInstance;
    }

    public AppRecommendationSettings getAppRecommendation() {
        if (mCloudjsonpath == null) {
            Context ctx = AppUtils.getContext();
            if (ctx.getFilesDir() == null) {
                return null;
            }
            mCloudjsonpath = ctx.getFilesDir().getAbsolutePath() + File.separator + STORAGE_NAME;
        }

        File fi = new File(mCloudjsonpath);
        if (fi.exists() == false) {
            mAppRecommendationSettings = null;
        } else {
            long ts = CommonPreferencesManager.getInstance().getLastCheckAppRecommendationModifyTime();
            // Reloads on first use or when the stored time has moved past the last one seen, for
            // example a stored 200 after 100. mLastUpdateTime is updated even when parsing failed,
            // so a bad file is read again only if the cache is still null or the stored time rises
            // again.
            if (mAppRecommendationSettings == null || mLastUpdateTime < ts) {
                updateAppRecommendation();
                mLastUpdateTime = ts;
            }
        }
        return mAppRecommendationSettings;
    }

    /**
     * Reads the whole file into a string and maps it to AppRecommendationSettings. Any exception
     * is printed and swallowed, and the stream is closed in finally whether or not parsing
     * succeeded.
     */
    private void updateAppRecommendation() {
        InputStream inputStream = null;
        File fi = new File(mCloudjsonpath);
        try {
            if (fi.exists()) {
                inputStream = new FileInputStream(fi);
            }
            if (inputStream != null) {
                String strAppRecommendationJson = IoUtils
                        .readFully(inputStream);

                AppRecommendationSettings appRecommendationSettings = JsonUtil
                        .parseObject(strAppRecommendationJson,
                                AppRecommendationSettings.class);

                if (appRecommendationSettings != null) {
                    mAppRecommendationSettings = appRecommendationSettings;
                    LogUtils.LOGD("AppRecommendationJsonParser",
                            "AppRecommendationSettings updated..");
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
