/*
 * Downloads the cloud feature config and writes it into the app's internal files directory under a
 * fixed JSON file name. The URL comes from CloudSettingConfigManager once, at construction, so a
 * newer URL only takes effect for a new instance. pull() opens an HTTP connection and, on status
 * 200 only, hands the response stream to saveFileFromInput, which makes the directory and file and
 * copies the bytes across. Failures are printed and swallowed, so callers get no signal of
 * success.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PullCloudFeatureConfigTask {

    private static final String TAG = "PullCloudFeatureConfigTask";
    private static final String CLOUD_FEATURE_CONFIG_SAVE_FILE_NAME = "appclone_cloud_feature_config.json";
    private Context mContext;
    /**
     * Null or empty makes pull() return before any network work.
     */
    private String upgradeUrl = null;

    public PullCloudFeatureConfigTask(Context context) {
        this.mContext = context;
        this.upgradeUrl = CloudSettingConfigManager.getInstance().getCloudFeatureConfigUrl();
    }

    public void pull() {

        LogUtils.LOGD(TAG, "start do the pull cloud feature config task.");

        try {
            if (null == upgradeUrl || TextUtils.isEmpty(upgradeUrl)) {
                LogUtils.LOGD(TAG, "upgrade URL is null, exit...");
                return ;
            }

            URL url = new URL(upgradeUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Connect and read each wait at most 30,000 ms; a timeout surfaces as an
                // IOException and is caught below.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);

                // Any other status writes nothing and logs nothing after the start line.
                if (connection.getResponseCode() == 200) {
                    InputStream inputStream = connection.getInputStream();
                    try {
                        String storage = mContext.getFilesDir().getAbsolutePath();
                        // getContentLength() gives -1 when the length is unknown;
                        // saveFileFromInput uses it only for progress percentages.
                        saveFileFromInput(storage, CLOUD_FEATURE_CONFIG_SAVE_FILE_NAME, inputStream, connection.getContentLength());
                        LogUtils.LOGD(TAG, "pull the cloud feature config task done.");
                    } finally {
                        // Closed here because saveFileFromInput never closes the stream it is
                        // given.
                        inputStream.close();
                    }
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

    // 创建文件
    private File createFile(String fileName) {
        // createNewFile leaves an existing file in place, and the FileOutputStream opened
        // afterwards truncates it, so each pull replaces the previous config.
        File file = new File(fileName);
        try {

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

            // The mkdirs result is ignored; a failure surfaces later, when opening the output
            // stream throws FileNotFoundException.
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
            creatDir(path); // 创建文件夹
            // 创建文件
            File file = createFile(path + File.separator + fileName);
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, len);

                downloadSize += len;

                // Example with a 4000-byte body: 1024 bytes gives 102400 / 4000 = 25, 2048 gives
                // 51, 3072 gives 76 and 4000 gives 100.
                int percent = (int) (downloadSize * 100L / fileSize);
                // Logs only multiples of 5 above the last logged value, so the 4000-byte example
                // logs 25% and 100% and skips 51% and 76%.
                if (0 == (percent % 5) && percent > lastPercent) {
                    lastPercent = percent;
                    LogUtils.LOGD(TAG, "[PullCloudFeatureConfigTask::download json] => " + percent + "%");
                }
            }


            // Printed once the stream ends, so when the length is known the 100% line can show up
            // twice.
            LogUtils.LOGD(TAG, "[PullCloudFeatureConfigTask::download json] => 100%");

            output.flush();
            // True only if the copy and flush finish without an exception; pull() ignores the
            // result.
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
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return result;

    }
}
