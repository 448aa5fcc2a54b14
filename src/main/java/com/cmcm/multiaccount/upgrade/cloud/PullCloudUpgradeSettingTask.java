/*
 * Fetches the cloud upgrade setting in two HTTP steps and writes each response into the app's
 * files directory. pull() first calls isVersionChanged(), which downloads a small version file
 * when its size or Last-Modified differs from the values saved in CommonPreferencesManager, then
 * asks VersionJsonParser whether the upgrade setting version changed. Only then does pull()
 * request the setting itself and compare size and Last-Modified against the values saved in
 * UpgradePreference. Saved size and time are updated only after a complete save, so a failed
 * download is retried on the next run.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.pref.UpgradePreference;
import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PullCloudUpgradeSettingTask {

    private static final String TAG = "PullCloudUpgradeSettingTask";
    private static final String CLOUD_UPGRADE_SETTING_SAVE_FILE_NAME = "appclone_cloud_upgrade_setting_ml.json";
    private static final String CLOUD_SETTING_VERSION_SAVE_FILE_NAME = "appclone_cloud_setting_version.json";
    private Context mContext;
    private String upgradeUrl = null;
    /**
     * Read once in the constructor along with upgradeUrl; null or empty makes isVersionChanged()
     * return false, which ends pull() early.
     */
    private String versionUrl = null;

    public PullCloudUpgradeSettingTask(Context context) {
        this.mContext = context;
        this.versionUrl = CloudSettingConfigManager.getInstance().getCloudSettingVersionUrl();
        this.upgradeUrl = CloudSettingConfigManager.getInstance().getCloudUpgradeSettingUrl();
    }

    public void pull() {

        LogUtils.LOGD(TAG, "start do the pull cloud upgrade setting task.");

        try {

            // Checked before the setting URL, so a missing version URL or an unchanged version
            // skips the setting download entirely.
            if(!isVersionChanged()) {
                return ;
            }

            if (null == upgradeUrl || TextUtils.isEmpty(upgradeUrl)) {
                LogUtils.LOGD(TAG, "upgrade URL is null, exit...");
                return ;
            }

            URL url = new URL(upgradeUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            if (connection.getResponseCode() == 200) {
                // These two saved values identify the last setting response that was stored
                // completely.
                long saveServerModifiedTime = UpgradePreference.getInstance().getLastServerModifyTime();
                long saveServerContentLength = UpgradePreference.getInstance().getLastServerContentLength();

                long newServerModifiedTime = connection.getLastModified();
                long newServerContentLength = connection.getContentLength();

                // Without a Last-Modified header the current time is used, which will normally
                // differ from the saved time and trigger a fresh download.
                if(0 == newServerModifiedTime) {
                    // 新的文件，服务器没有修改时间戳，使用本地修改时间戳
                    newServerModifiedTime = System.currentTimeMillis();
                }

                // A change in either size or time causes a download; a response matching both
                // saved values is not read.
                if(newServerContentLength != saveServerContentLength
                    || newServerModifiedTime != saveServerModifiedTime) {
                    InputStream inputStream = connection.getInputStream();
                    String storage = mContext.getFilesDir().getAbsolutePath();
                    if (saveFileFromInput(storage, CLOUD_UPGRADE_SETTING_SAVE_FILE_NAME, inputStream, newServerContentLength)) {
                    // Stored after a complete download so the next pull compares against this response.
                    UpgradePreference.getInstance().setLastServerModifyTime(newServerModifiedTime);
                    UpgradePreference.getInstance().setLastServerContentLength(newServerContentLength);
                    } else {
                        // When the save fails, the stored setting version is reset and the saved
                        // time and length are left as they were.
                        UpgradePreference.getInstance().setLastUpgradeSettingVersion("");
                    }
                }
                LogUtils.LOGD(TAG, "pull the cloud upgrade setting task done.");
            }
            } finally {
                connection.disconnect();
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private boolean isVersionChanged() {
        boolean isChanged = false;

        if(null == versionUrl || TextUtils.isEmpty(versionUrl)) {
            LogUtils.LOGD(TAG, "version URL is null, exit...");
            return isChanged;
        }

        try {

                URL url = new URL(versionUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                if (connection.getResponseCode() == 200) {

                    // Kept apart from the UpgradePreference values, so the version file and the
                    // setting file are tracked independently.
                    long saveServerModifiedTime = CommonPreferencesManager.getInstance().getLastCheckVersionModifyTime();
                    long saveServerContentLength = CommonPreferencesManager.getInstance().getLastCheckVersionFileLength();

                    long newServerModifiedTime = connection.getLastModified();
                    long newServerContentLength = connection.getContentLength();

                    if(0 == newServerModifiedTime) {
                        // 新的文件，服务器没有修改时间戳，使用本地修改时间戳
                        newServerModifiedTime = System.currentTimeMillis();
                    }

                    if(newServerContentLength != saveServerContentLength
                        || newServerModifiedTime != saveServerModifiedTime) {
                        InputStream inputStream = connection.getInputStream();
                        String storage = mContext.getFilesDir().getAbsolutePath();
                        // Saved time and length change only after a full save, so a broken
                        // download is fetched again on the next run.
                        if (saveFileFromInput(storage, CLOUD_SETTING_VERSION_SAVE_FILE_NAME, inputStream, newServerContentLength)) {
                        CommonPreferencesManager.getInstance().setLastCheckVersionModifyTime(newServerModifiedTime);
                        CommonPreferencesManager.getInstance().setLastCheckVersionFileLength(newServerContentLength);
                        }
                    }

                    LogUtils.LOGD(TAG, "pull the cloud setting version task done.");

                    // 判断 setting version 是否改变
                    if(VersionJsonParser.getInstance().isUpgradeSettingVersionChanged()) {
                        isChanged = true;
                    } else {
                        LogUtils.LOGD(TAG, "upgrade setting not changed, exit...");
                    }
                } else {
                    // A non-200 response leaves isChanged false, so pull() stops without touching
                    // the setting file.
                    LogUtils.LOGD(TAG, "failed to pull version file");
                }
                } finally {
                    connection.disconnect();
                }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isChanged;

    }

    // 创建文件
    private File createFile(String fileName) {
        File file = new File(fileName);
        try {

            // An existing file is kept, and the FileOutputStream opened later truncates it, so
            // each save overwrites the previous content.
            file.createNewFile();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return file;
    }


    // 创建文件夹
    private File creatDir(String dirName) {
        File dir = new File(dirName);
        if (!dir.exists()) {

            dir.mkdirs();
        }
        return dir;
    }

    private boolean saveFileFromInput(String path, String fileName, InputStream inputStream, long fileSize) {
        OutputStream output = null;
        boolean result = false;
        long downloadSize = 0;
        int lastPercent = -1;
        try {
            // The mkdirs result is ignored; a failure shows up when opening the output stream
            // throws FileNotFoundException.
            creatDir(path); // 创建文件夹
            // 创建文件
            File file = createFile(path + File.separator + fileName);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, len);

                downloadSize += len;

                // Example: fileSize 2000 gives 51 after 1024 bytes (not logged) and 100 after 2000
                // bytes (logged).
                int percent = (int) (downloadSize * 100L / fileSize);
                if (0 == (percent % 5) && percent > lastPercent) {
                    lastPercent = percent;
                    LogUtils.LOGD(TAG, "[PullCloudUpgradeSettingTask::download json] => " + percent + "%");
                }
            }


            LogUtils.LOGD(TAG, "[PullCloudUpgradeSettingTask::download json] => 100%");

            output.flush();
            result = true;
        } catch (IOException e) {

            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null){
                    output.close();
                }
                // Unlike the feature config task, this method closes the caller's input stream
                // itself, whether or not the copy succeeded.
                inputStream.close();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        // True only if every byte was copied and flushed; both callers use it to decide whether to
        // store the new size and time.
        return result;

    }
}
