/*
 * Downloads cloud app-recommendation data in two stages. pull first calls isVersionChanged, which
 * fetches a small version file and saves it when its Last-Modified or Content-Length header
 * differs from the values kept in CommonPreferencesManager; it then asks
 * AppRecommendationVersionJsonParser whether the version changed. Only after that does pull fetch
 * the main recommendation file, using the same header comparison and the same saveFileFromInput
 * routine. Both URLs are read from CloudSettingConfigManager at construction, so a task object
 * uses the URLs that were current when it was built.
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

public class PullCloudAppRecommendationTask {

	private static final String CLOUD_APP_RECOMMENDATION_SAVE_FILE_NAME = "appclone_cloud_app_recommendation.json";
	private static final String CLOUD_APP_RECOMMENDATION_VERSION_SAVE_FILE_NAME = "appclone_cloud_app_recommendation_version.json";
	private static final String TAG = "PullCloudAppRecommendationTask";

	private Context mContext;
	private String versionUrl = null;
	private String upgradeUrl = null;

	public PullCloudAppRecommendationTask(Context context) {
		mContext = context;
		versionUrl = CloudSettingConfigManager.getInstance().getCloudAppRecommendationVersionUrl();
		upgradeUrl = CloudSettingConfigManager.getInstance().getCloudAppRecommendationUrl();
	}

	public void pull() {
		LogUtils.LOGD(TAG, "start do the pull cloud app recommendation task.");

		HttpURLConnection conn = null;
		try {
			// Nothing below runs unless the version check reports a change, so an unchanged
			// version skips the main download entirely.
			boolean isNeedUpdate = isVersionChanged();
			if (isNeedUpdate) {
				if (null == upgradeUrl || TextUtils.isEmpty(upgradeUrl)) {
					LogUtils.LOGD(TAG, "upgrade URL is null, exit...");
					return;
				} else {
					URL url = new URL(upgradeUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(30 * 1000);
					conn.setReadTimeout(30 * 1000);
					// Any status other than 200 ends the pull quietly, with no state change.
					if (conn.getResponseCode() == 200) {
						long saveServerModifiedTime = CommonPreferencesManager.getInstance()
								.getLastCheckAppRecommendationModifyTime();
						long saveServerContentLength = CommonPreferencesManager.getInstance()
								.getLastCheckAppRecommendationFileLength();
						long newServerModified = conn.getLastModified();
						long newServerContentLength = conn.getContentLength();
						// getLastModified returns 0 when the header is missing. Substituting the
						// current time makes the value differ from the stored marker on every
						// later run, so such a file is downloaded again each time the version
						// check passes.
						if (newServerModified == 0) {
							newServerModified = System.currentTimeMillis();
						}
						// A change in either header triggers a download. When both match, the file
						// already on disk is kept. getContentLength gives -1 when the length is
						// unknown.
						if (newServerContentLength != saveServerContentLength || newServerModified != saveServerModifiedTime) {
							InputStream input = conn.getInputStream();
							String dir = mContext.getFilesDir().getAbsolutePath();
							boolean saved = saveFileFromInput(dir, CLOUD_APP_RECOMMENDATION_SAVE_FILE_NAME, input,
									newServerContentLength);
							input.close();
							// The header markers are not updated on a failed save, so the next run
							// attempts the download again; the stored recommendation version is
							// also reset.
							if (!saved) {
								UpgradePreference.getInstance().setLastAppRecommendationVersion("");
								return;
							}
							CommonPreferencesManager.getInstance().setLastCheckAppRecommendationModifyTime(
									newServerModified);
							CommonPreferencesManager.getInstance().setLastCheckAppRecommendationFileLength(
									newServerContentLength);
						}
						LogUtils.LOGD(TAG, "pull the cloud app recommendation task done.");
					}
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * createNewFile leaves an existing file untouched, and the FileOutputStream opened afterwards
	 * truncates it, so old contents are replaced.
	 */
	private File createFile(String path) {
		File file = new File(path);
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	private File creatDir(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Copies the stream into dir/fileName in 1 KB chunks and returns true only if the whole copy
	 * and flush finish without an exception. totalBytes is used only to compute the logged
	 * percentage.
	 */
	private boolean saveFileFromInput(String dir, String fileName, InputStream input, long totalBytes) {
		boolean success = false;
		OutputStream output = null;
		try {
			creatDir(dir);
			File file = createFile(dir + File.separator + fileName);
			output = new FileOutputStream(file);

			byte[] buf = new byte[1024];
			long currBytes = 0;
			int percent = -1;
			int showPercent = -1;

			int len = 0;

			while ((len = input.read(buf)) != -1) {
				output.write(buf, 0, len);

				currBytes += len;
				// For 2,048 of 4,096 bytes the percent is 50; it is logged because it is a
				// multiple of 5 and above the last value shown. With an unknown length of -1 the
				// percent is always negative, so no progress line is logged until the final 100%
				// line.
				percent = (int) (currBytes * 100L / totalBytes);
				if (percent % 5 == 0 && percent > showPercent) {
					showPercent = percent;
					LogUtils.LOGD(TAG, "[PullCloudAppRecommendationTask::download json] => " + percent + "%");
				}
			}

			LogUtils.LOGD(TAG, "[PullCloudAppRecommendationTask::download json] => " + 100 + "%");
			output.flush();
			success = true;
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
		}
		return success;
	}

	/**
	 * Returns true only when the version URL is set, the request answers 200, any needed save
	 * succeeds, and AppRecommendationVersionJsonParser reports a change. The parser is consulted
	 * even when the headers matched and nothing was downloaded, so its answer then depends on the
	 * file already on disk.
	 */
	private boolean isVersionChanged() {
		boolean isVersionChanged = false;
		if (null == versionUrl || TextUtils.isEmpty(versionUrl)) {
			LogUtils.LOGD(TAG, "version URL is null, exit...");
			return false;
		}
		HttpURLConnection conn = null;
		try {
			URL url = new URL(versionUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			if (conn.getResponseCode() == 200) {
				long saveServerModifiedTime = CommonPreferencesManager.getInstance()
						.getLastCheckAppRecommendationVersionModifyTime();
				long saveServerContentLength = CommonPreferencesManager.getInstance()
						.getLastCheckAppRecommendationVersionFileLength();
				long newServerModified = conn.getLastModified();
				long newServerContentLength = conn.getContentLength();
				if (newServerModified == 0) {
					newServerModified = System.currentTimeMillis();
				}
				if (newServerContentLength != saveServerContentLength || newServerModified != saveServerModifiedTime) {
					InputStream input = conn.getInputStream();
					String dir = mContext.getFilesDir().getAbsolutePath();
					boolean saved = saveFileFromInput(dir, CLOUD_APP_RECOMMENDATION_VERSION_SAVE_FILE_NAME, input, newServerContentLength);
					input.close();
					// Returning before the markers are updated means the next run downloads the
					// version file again.
					if (!saved) {
						return false;
					}
					CommonPreferencesManager.getInstance().setLastCheckAppRecommendationVersionModifyTime(
							newServerModified);
					CommonPreferencesManager.getInstance().setLastCheckAppRecommendationVersionFileLength(
							newServerContentLength);
				}

				LogUtils.LOGD(TAG, "pull the cloud app recommendation version task done.");
				isVersionChanged = AppRecommendationVersionJsonParser.getInstance().isUpgradeSettingVersionChanged();
				if (isVersionChanged == false) {
					LogUtils.LOGD(TAG, "app recommendation not changed, exit...");
				}
			} else {
				LogUtils.LOGD(TAG, "failed to pull version file");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return isVersionChanged;
	}

}
