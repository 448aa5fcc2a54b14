/*
 * Downloads the cloud upgrade popup setting JSON into the app's files directory, but only after a
 * separate version file shows that the setting has changed. pull first calls isVersionChanged.
 * That method fetches the version URL, saves the version JSON when its length or Last-Modified
 * value differs from the values kept in CommonPreferencesManager, then lets PopupVersionJsonParser
 * decide whether anything changed. If it did, pull makes the same length and modified-time
 * comparison for the setting file and streams it to disk through saveFileFromInput. The stored
 * length and time are updated only after a successful save, so a failed download does not block
 * the next attempt.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.pref.CommonPreferencesManager;
import com.cmcm.multiaccount.upgrade.pref.UpgradePreference;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.support.util.UrlParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PullUpgradePopupSettingTask {
    private static final String CLOUD_POPUP_SETTING_VERSION_SAVE_FILE_NAME = "appclone_cloud_popup_setting_version.json";
    private static final String CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME = "appclone_cloud_popup_upgrade_setting.json";
    private static final String TAG = "PullUpgradePopupSettingTask";
    private Context mContext;
    /**
     * Both URLs are read once from CloudSettingConfigManager at construction. An empty versionUrl
     * makes pull do nothing. An empty upgradeUrl stops pull only after the version check has
     * already made its request.
     */
    private String versionUrl = null;
    private String upgradeUrl = null;

    public PullUpgradePopupSettingTask(Context context) {
        this.mContext = context;
        this.versionUrl = CloudSettingConfigManager.getInstance().getCloudPopupSettingVersionUrl();
        this.upgradeUrl = CloudSettingConfigManager.getInstance().getCloudUpgradePopupSettingUrl();
    }

    /**
     * Does blocking network I/O on the calling thread, with 30-second connect and read timeouts.
     * MalformedURLException and IOException are printed and swallowed, so the caller gets no
     * failure signal.
     */
    public void pull() {
        LogUtils.LOGD(TAG, "start do the pull cloud upgrade popup setting task.");
        HttpURLConnection conn = null;
        try {
            if (isVersionChanged()) {
                long modifiedTime;
                long contentLength;
                if (this.upgradeUrl == null || TextUtils.isEmpty(this.upgradeUrl)) {
                    LogUtils.LOGD(TAG, "upgrade URL is null, exit...");
                    return;
                }
                this.upgradeUrl += "?" + UrlParams.getQueryString();
                conn = (HttpURLConnection) new URL(this.upgradeUrl).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                // Any status other than 200 ends the pull silently and leaves the preferences and
                // the saved file untouched.
                if (conn.getResponseCode() == 200) {
                    modifiedTime = conn.getLastModified();
                    contentLength = conn.getContentLength();
                    long saveServerModifiedTime = CommonPreferencesManager.getInstance().getLastCheckPopupUpgradeModifyTime();
                    long saveServerContentLength = CommonPreferencesManager.getInstance().getLastCheckPopupUpgradeFileLength();
                    // getLastModified returns 0 when the server sends no Last-Modified header.
                    // Using the current time instead means the value will not match the saved one,
                    // so such a server's file is downloaded on every pull that reaches this point.
                    if (modifiedTime == 0) {
                        modifiedTime = System.currentTimeMillis();
                    }
                    // Example: the saved length is 2048 with time T, the server reports 2048 and
                    // T, and the local file is present, so there is no download. If the file was
                    // deleted or either value differs, the file is fetched again.
                    if (!isJsonFileExists() || (contentLength != saveServerContentLength || modifiedTime != saveServerModifiedTime)) {
                        InputStream inStream = conn.getInputStream();
                        String destFolder = this.mContext.getFilesDir().getAbsolutePath();
                        String destFileName = CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME;
                        // On success the server's length and time are recorded. On failure they
                        // are left as they were and the version string in UpgradePreference is
                        // cleared instead.
                        if (saveFileFromInput(destFolder, destFileName, inStream, contentLength)) {
                            CommonPreferencesManager.getInstance().setLastCheckPopupUpgradeModifyTime(modifiedTime);
                            CommonPreferencesManager.getInstance().setLastCheckPopupUpgradeFileLength(contentLength);
                        } else {
                            UpgradePreference.getInstance().setLastUpgradePopupSettingVersion("");
                        }
                    }
                    LogUtils.LOGD(TAG, "pull the cloud upgrade popup setting task done.");
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Checks the same path that saveFileFromInput writes the setting file to. Deleting that file
     * therefore forces a re-download even when the server metadata is unchanged.
     */
    private boolean isJsonFileExists() {
        File checkFile = new File(this.mContext.getFilesDir().getAbsolutePath() + File.separator + CLOUD_UPGRADE_POPUP_SETTING_SAVE_FILE_NAME);
        return checkFile.exists();
    }

    /**
     * A createNewFile failure is only printed and the File is still returned. FileOutputStream
     * later creates or truncates the file itself.
     */
    private File createFile(String nameAndPath) {
        File newFile = new File(nameAndPath);
        try {
            newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newFile;
    }

    /**
     * The mkdirs result is ignored. A directory that cannot be made shows up later as an
     * IOException from FileOutputStream.
     */
    private File creatDir(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Copies input to destFolder/destFileName in 1 KB chunks. Returns true only when the stream
     * was read to its end and flushed; every exception is printed and turned into false. Both
     * streams are closed in every case, so the caller must not reuse input.
     */
    private boolean saveFileFromInput(String destFolder, String destFileName, InputStream input, long contentLength) {
        boolean succ = false;
        OutputStream output = null;
        long curr_length = 0;
        int prev_percent = -1;
        try {
            creatDir(destFolder);
            File storageCircleFile = createFile(destFolder + File.separator + destFileName);
            output = new FileOutputStream(storageCircleFile);
            byte[] buffer = new byte[1024];
            while (true) {
                int nReadCount = input.read(buffer);
                if (nReadCount == -1) {
                    break;
                }
                output.write(buffer, 0, nReadCount);
                curr_length += (long) nReadCount;
                // Progress is logged only at multiples of 5 and only when higher than the last
                // value logged, so each step appears once. Example: with contentLength 2000, after
                // 1024 bytes the value is 100*1024/2000 = 51 and nothing is logged; after 2000
                // bytes it is 100 and is logged.
                int curr_percent = (int) ((100 * curr_length) / contentLength);
                if (curr_percent % 5 == 0) {
                    if (curr_percent > prev_percent) {
                        prev_percent = curr_percent;
                        LogUtils.LOGD(TAG, "[PullUpgradePopupSettingTask::download json] => " + curr_percent + "%");
                    }
                }
            }
            // Logged whenever the stream ends, whether or not the reported length was reached.
            LogUtils.LOGD(TAG, "[PullUpgradePopupSettingTask::download json] => 100%");
            output.flush();
            succ = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return succ;
    }

    /**
     * Returns true only when the version URL answers 200 and PopupVersionJsonParser then reports
     * that the upgrade setting version changed. An empty URL, any other status or an I/O error
     * gives false.
     */
    private boolean isVersionChanged() {
        boolean versionChanged = false;
        if (this.versionUrl != null && !TextUtils.isEmpty(this.versionUrl)) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(this.versionUrl).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                if (conn.getResponseCode() == 200) {
                    long modifiedTime = conn.getLastModified();
                    long contentLength = (long) conn.getContentLength();
                    long saveServerModifiedTime = CommonPreferencesManager.getInstance().getLastCheckPopupVersionModifyTime();
                    long saveServerContentLength = CommonPreferencesManager.getInstance().getLastCheckPopupVersionFileLength();
                    if (modifiedTime == 0) {
                        modifiedTime = System.currentTimeMillis();
                    }
                    // Unlike pull, this skips any check that the local file exists, so the version
                    // file is re-fetched only when the server's length or time moves.
                    if (contentLength != saveServerContentLength || modifiedTime != saveServerModifiedTime) {
                        InputStream inStream = conn.getInputStream();
                        String destFolder = this.mContext.getFilesDir().getAbsolutePath();
                        String destFileName = CLOUD_POPUP_SETTING_VERSION_SAVE_FILE_NAME;
                        if (saveFileFromInput(destFolder, destFileName, inStream, contentLength)) {
                            CommonPreferencesManager.getInstance().setLastCheckPopupVersionModifyTime(modifiedTime);
                            CommonPreferencesManager.getInstance().setLastCheckPopupVersionFileLength(contentLength);
                        }
                    }
                    LogUtils.LOGD(TAG, "pull the cloud popup setting version task done.");
                    // Consulted whether or not the version file was just downloaded or saved
                    // successfully.
                    if (PopupVersionJsonParser.getInstance().isUpgradeSettingVersionChanged()) {
                        versionChanged = true;
                    } else {
                        LogUtils.LOGD(TAG, "upgrade setting not changed, exit...");
                    }
                } else {
                    LogUtils.LOGD(TAG, "failed to pull version file");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return versionChanged;
        } else {
            LogUtils.LOGD(TAG, "version URL is null, exit...");
            return false;
        }
    }
}
