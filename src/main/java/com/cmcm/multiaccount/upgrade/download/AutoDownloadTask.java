/*
 * Runs as a background thread that picks one upgrade APK from two parsed cloud settings, a
 * notification-style one and a popup-style one, and downloads it over Wi-Fi into a fixed
 * directory. run() first claims the shared static isAPKDownloading flag, then loads both settings
 * and checks each with goodForNotification and goodForPopup. When both qualify, it compares the
 * seven-digit version codes taken from the file names to pick one URL. It then skips the work if a
 * parseable APK of that name already exists; otherwise it clears the directory and calls
 * startDownload, which retries getContent to stream the HTTP body into a file from openFile. Each
 * return in run after the flag is set clears it again.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cmcm.multiaccount.upgrade.cloud.PopupUpgradeSettings;
import com.cmcm.multiaccount.upgrade.cloud.UpgradeJsonParser;
import com.cmcm.multiaccount.upgrade.cloud.UpgradePopupJsonParser;
import com.cmcm.multiaccount.upgrade.cloud.UpgradingSettings;
import com.cmcm.multiaccount.upgrade.common.ConnectionChangedReceiver;
import com.cmcm.multiaccount.upgrade.common.Constants;
import com.cmcm.multiaccount.upgrade.net.HttpConnector;
import com.cmcm.multiaccount.upgrade.util.Commons;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;
import com.cmcm.multiaccount.upgrade.util.SPhoneHelper;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.multiaccount.utils.PluginAppUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.CRC32;

public class AutoDownloadTask extends Thread {
    /**
     * Checked and set together under the class lock in run, so only one thread passes the check at
     * a time; it is cleared without the lock.
     */
    public static volatile boolean isAPKDownloading = false;//供外部修改
    public enum DownLoadStatue {
        NONE, //初始状态
        LOADING, //下载中
        DOWNED, //下载成功
        FAILED, //下载失败
    }
    private Context mContext = null;
    private UpgradingSettings mSetting = null;
    private PopupUpgradeSettings mPopupSetting = null;
    private long verlow = 0;
    private String apkUrl = "";
    private String apkName = "";
    /**
     * Static, so it is shared by all instances and overwritten by each run.
     */
    private static String Dir = "";
    /**
     * getContent compares this value against the time elapsed since streaming began, so it caps
     * the whole transfer rather than any single read.
     */
    private long mDownLoadTimeOut = 120000; // 默认下载超时时间，2分钟
    /**
     * Holds the outcome of the most recent attempt made by startDownload.
     */
    private DownLoadStatue mDownLoadStatue = DownLoadStatue.NONE;

    public AutoDownloadTask() {
        mContext = AppUtils.getContext();
    }

    /**
     * The order matters: claim the flag, load settings, choose a source, check the existing file,
     * clear the directory, download. The early exit at the flag check must not clear the flag,
     * because another thread owns it.
     */
    @Override
    public void run() {
        LogUtils.LOGD("AutoDownloadTask", "Start AutoDownloadTask");
        synchronized (AutoDownloadTask.class) {
            if (isAPKDownloading) {
                LogUtils.LOGD("AutoDownloadTask", "Already in downloading progress...");
                return;
            }
            isAPKDownloading = true;
        }

        // A null or empty directory aborts before any network work.
        Dir = Constants.getFileDir(100);
        if (Dir == null || Dir.length() == 0) {
            LogUtils.LOGD("AutoDownloadTask", "Download dir not exist: " + Dir);
            isAPKDownloading = false;
            return;
        }

        if (!getJsonSettings()) {
            LogUtils.LOGD("AutoDownloadTask",  "Failed to get JSON settings");
            isAPKDownloading = false;
            return;
        }

        //判断弹窗更新 和 静默通知更新哪个是最新版本的更新
        if (goodForNotification()) {
            if (goodForPopup() == true) {
                long version1 = getVercodeFromFilename(getApkName(mSetting.getApkUrl()));
                long version2 = getVercodeFromFilename(getApkName(mPopupSetting.getApkUrl()));
                LogUtils.LOGD("AutoDownloadTask", "version1: " + version1 + ", version2: " + version2);
                // A tie, or a name that fails to parse on both sides (each giving -1), falls to
                // the popup source.
                if (version1 > version2) {//第一种更新方式的更新版本比较新
                    apkUrl = mSetting.getApkUrl();//拿出静默通知更新信息
                    apkName = getApkName(apkUrl);
                } else {//第二种更新方式的更新版本比较新
                    apkUrl = mPopupSetting.getApkUrl();//拿出弹窗更新信息
                    apkName = getApkName(apkUrl);
                }
            } else {
                apkUrl = mSetting.getApkUrl();//仅有第一种更新方式
                apkName = getApkName(apkUrl);
            }
        } else {
            if (goodForPopup() == true) {
                apkUrl = mPopupSetting.getApkUrl();//仅有第二种更新方式
                apkName = getApkName(apkUrl);
            } else {//两种更新协议都没有拿到更新条件
                isAPKDownloading = false;
                return;
            }
        }

        LogUtils.LOGD("AutoDownloadTask", "apkUrl is " + apkUrl);

        //若该version apk已下载（文件存在且可用），则返回，不做下载处理
        if (isApkFileAvaliable(mContext, getApkFilePath())) {
            LogUtils.LOGD("AutoDownloadTask", "文件系统中已存在与可用的的apk文件，无需重新下载");
            isAPKDownloading = false;
            return;
        }

        LogUtils.LOGD("AutoDownloadTask", "开始下载之前先清除目标文件夹");
        // Removes only plain files directly under the directory, such as older APKs, and leaves
        // subdirectories in place.
        clearFileUnderDownloadDir(new File(Dir));
        startDownload(apkUrl, apkName, mDownLoadTimeOut, 2);
        isAPKDownloading = false;
    }

    /**
     * 开始下载
     *
     * @param apkUrl         下载路径
     * @param apkName        apk命名
     * @param downloadTimout 下载超时时间
     * @param tryTimes       重试下载次数
     */
    private boolean startDownload(String apkUrl, String apkName,
                                     long downloadTimout, int tryTimes) {
        // Makes up to tryTimes attempts. An attempt counts only if the network is available and
        // Wi-Fi is active at that moment; otherwise it fails at once and waits 150 ms. With
        // tryTimes 2 and no Wi-Fi, both attempts fail and the method returns false.
        String result = null;
        boolean downloadEnd = false;
        for (int i = 0; i < tryTimes; i++) {
            //有网络才下载
            if (NetWorkConnectUtil.isNetworkAvailable(mContext) && SPhoneHelper.isWiFiActive(mContext)) {
                result = getContent(apkUrl);
            }else {
                result = null;
                LogUtils.LOGD("AutoDownloadTask", "no wifi do not down load..");
            }
            if (result == null || result.equals("")) {
                LogUtils.LOGD("AutoDownloadTask", "download failed");
                mDownLoadStatue = DownLoadStatue.FAILED;
                try {
                    Thread.sleep(150);
                } catch (Exception e) {
                }
            } else {
                LogUtils.LOGD("AutoDownloadTask", "download successed");
                mDownLoadStatue = DownLoadStatue.DOWNED;
                break;
            }
        }
        // getContent returns either null or a file path, so a non-null result means the last
        // attempt produced a file.
        if (null != result) {
            LogUtils.LOGD("AutoDownloadTask", "APK is OK..");
            downloadEnd = true;
        } else {
            LogUtils.LOGD("AutoDownloadTask", "APK is failed..");
            downloadEnd = false;
        }
        return downloadEnd;
    }

    /**
     * 下载url内容
     */
    private String getContent(String url) {
        // Returns the written file path, or null on a non-200 response, no connection, no file,
        // lost Wi-Fi, an HTML/XML body, a timeout or an exception.
        RandomAccessFile outputStream = null;
        InputStream inStream = null;
        File apkFile = null;
        String result = null;

        HttpURLConnection httpconn = null;
        try {
            LogUtils.LOGD("AutoDownloadTask", "[AutoDownloadTask] getContent => URL=" + url);
            URL dataurl = new URL(url);
            httpconn = HttpConnector.getHttpURLConnection(dataurl);
            if (httpconn == null) {
                return result;
            }
            // These 60 s limits apply to connecting and to each read, separately from the overall
            // mDownLoadTimeOut budget.
            httpconn.setConnectTimeout(60000);
            httpconn.setReadTimeout(60000);
            int responcecode = httpconn.getResponseCode();
            if (responcecode == HttpURLConnection.HTTP_OK) {
                apkFile = openFile(apkName);
                if (apkFile == null) {
                    return result;
                }
                LogUtils.LOGD("AutoDownloadTask", "[AutoDownloadTask] getContent => file=" + apkFile.getAbsolutePath());
                LogUtils.LOGD("AutoDownloadTask", "download start..");
                int progressdata = 0;
                // Used only for the logged percentage; getContentLength returns -1 when the server
                // sends no length.
                int allLength = httpconn.getContentLength();
                // openFile has already deleted any old file of this name, so writing from offset 0
                // starts from an empty file.
                outputStream = new RandomAccessFile(apkFile.getPath(), "rw");
                outputStream.seek(0);
                inStream = httpconn.getInputStream();

                // The buffer size comes from the connection-type helper; if that allocation runs
                // out of memory, a 1024-byte buffer is used instead.
                int bufsize = ConnectionChangedReceiver.getDownloadBufferSize(AppUtils.getContext());
                byte[] buf = null;
                try {
                    buf = new byte[bufsize];
                } catch(OutOfMemoryError e) {
                    buf = new byte[1024];
                }
                int len = 0;
                boolean isFirst = true;
                CRC32 crc = new CRC32();
                long currentTime = System.currentTimeMillis();
                while ((len = inStream.read(buf)) != -1) {
                    // Wi-Fi is checked again before every chunk. Deleting the partial file and
                    // nulling apkFile keeps result null.
                    if (!NetWorkConnectUtil.isNetworkAvailable(mContext) || !SPhoneHelper.isWiFiActive(mContext)) {
                        apkFile.delete();
                        apkFile = null;
                        LogUtils.LOGD("AutoDownloadTask", "[AutoDownloadTask] getContent => network stopped download file!");
                        break;
                    }
                    // The first chunk is sniffed. The first 1024 bytes of the buffer are decoded
                    // as UTF-8 and trimmed, and an <html>, <head> or <?xml start means the server
                    // sent a page instead of an APK, so the file is discarded.
                    if (isFirst == true) {
                        byte[] temp = new byte[1024];
                        System.arraycopy(buf, 0, temp, 0, temp.length);
                        String temString = new String(temp, "UTF-8").trim();
                        if (temString.toLowerCase(Locale.ENGLISH).startsWith("<html>") || temString.toLowerCase(Locale.ENGLISH).startsWith("<head>") || temString.toLowerCase(Locale.ENGLISH).startsWith("<?xml")) {
                            apkFile.delete();
                            apkFile = null;
                            break;
                        }
                        isFirst = false;
                    }
                    progressdata += len;
                    // Example: 512000 of 2048000 bytes gives 25, which is not logged; 1024000
                    // gives 50, which is logged because it is a multiple of 10.
                    int progress = (int) (((double) progressdata / allLength) * 100);
                    if (progress%10 == 0) {
                        LogUtils.LOGD("AutoDownloadTask","[AutoDownloadTask] getContent => progress=" + progress);
                    }
                    outputStream.write(buf, 0, len);
                    crc.update(buf, 0, len);
                    // Sleeps 10 ms per chunk, which slows the transfer and also counts toward the
                    // timeout.
                    Thread.sleep(10);
                    // After 120000 ms with the default setting, the partial file is deleted and
                    // the loop ends with no result.
                    if (System.currentTimeMillis() - currentTime > mDownLoadTimeOut) {
                        apkFile.delete();
                        apkFile = null;
                        break;
                    }
                }
                // A null apkFile here means one of the abort branches ran.
                if (apkFile != null) {
                    result = apkFile.getPath();
                }
            } else {
                result = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.LOGD("AutoDownloadTask", "[AutoDownloadTask] getContent => Error=" + ex.getMessage());
        } finally {
            // Closes the stream, the file and the connection in every case, including early
            // returns inside the try.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (httpconn != null) {
                    httpconn.disconnect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 创建文件
     * @param fileName 文件名称
     */
    private File openFile(String fileName) {
        // Creates the directory when it is missing and returns null if that fails or if fileName
        // is null. Otherwise it deletes any existing file of that name, but does not create the
        // new file; the RandomAccessFile in getContent does that.
        File file = null;
        String fileDir = Constants.getFileDir(100);

        File apkpath = new File(fileDir);
        if (false == apkpath.exists()) {
            LogUtils.LOGD("AutoDownloadTask", "fileDir is no exists!");
            if (!apkpath.mkdirs()) {
                return file;
            }
        }
        if (fileName != null) {
            file = new File(fileDir, fileName);
            file.delete();
        }
        return file;
    }

    /**
     * 获得下载整体路径
     */
    public String getApkFilePath() {
        // If this is called before run has chosen a name, apkName is still "" and the result is
        // just the directory plus a separator.
        String apkFilePath =  Constants.getFileDir(100) + File.separator + apkName;
        return apkFilePath;
    }

    /**
     * 解析url 获得apk命名
     */
    private String getApkName(String apkUrl) {
        // Takes everything from the first "CMAppClone-" to the end of the URL and trims it. For
        // example, ".../CMAppClone-v1234567-x.apk" gives "CMAppClone-v1234567-x.apk". It returns
        // null when the URL is null, empty or lacks the marker, and the goodFor checks treat that
        // as not qualifying.
        String apkName = null;
        if (apkUrl != null && apkUrl.length() >= 1) {
            int nameStart = apkUrl.indexOf("CMAppClone-");
            if (nameStart >= 0) {
                apkName = apkUrl.substring(nameStart, apkUrl.length()).trim();
            } else {
                LogUtils.LOGD("AutoDownloadTask", "由apkUrl获取version有问题 退出");
            }
        } else {
            LogUtils.LOGD("AutoDownloadTask", "json解析apkUrl结果有问题 退出");
        }

        return apkName;
    }

    /**
     * Succeeds when at least one parser returns settings. The other may still be null, which
     * goodForNotification and goodForPopup each handle.
     */
    private boolean getJsonSettings() {
        /**两种升级方式相应的url Json协议分别都解析出来**/
        mSetting = UpgradeJsonParser.getInstance().getUpgradingSettings();
        mPopupSetting = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        if (mSetting == null && mPopupSetting == null) {
            LogUtils.LOGD("AutoDownloadTask", "json解析失败 退出");
            return false;
        } else {
            return true;
        }
    }

    /**
     * 比较 verlow是否比当前版本 高 当前版本是否比verlow 低
     */
    private boolean ifCurrApkVerIsLow(long verlow) {
        // A threshold below 1 means none is set, so it returns false. Otherwise it returns true
        // when the installed versionCode is at or below verlow; for example, installed 50 with
        // verlow 50 gives true and 51 gives false. A missing package also gives false.
        if (verlow < 1) {
            return false;
        }
        this.verlow = verlow;
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        long current = info.versionCode;
        LogUtils.LOGD("AutoDownloadTask", "current ver=" + current + ", verlow" + verlow);
        if (current <= verlow) {
            return true;
        } else {
            LogUtils.LOGD("AutoDownloadTask", "当前SD card中apk足够新 退出");
            return false;
        }
    }

    //清空目标路径文件
    private boolean clearFileUnderDownloadDir(File file) {
        // Returns false when the argument is not an existing directory or its listing fails, and
        // true once the listing succeeds, even if some deletes fail.
        if (file == null || !file.exists() || !file.isDirectory()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (children[i].isFile()) {
                    children[i].delete();
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 是否apk包可用
     */
    public static boolean isApkFileAvaliable(Context ctx, String apkFilePath) {
        // Requires the file to exist and to be parseable by PackageManager.getPackageArchiveInfo.
        // A null result or any exception counts as unusable. Being static, it can be called
        // without a task instance.
        boolean flag = false;
        File file = new File(apkFilePath);
        if (!file.exists()) {
            LogUtils.LOGE("PackageArchiveInfo", "apk file not exists..");
            return false;
        }

        try {
            PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                flag = true;
            }
        } catch (Exception e) {
        }

        if (!flag) {
            LogUtils.LOGD("PackageArchiveInfo", apkFilePath + " 包解析错误..");
        } else {
            LogUtils.LOGD("PackageArchiveInfo", apkFilePath + " 包解析正确..");
        }
        return flag;
    }

    // 从apk文件名中取出7位版本号，失败返回-1
    private long getVercodeFromFilename(String filename){
        // Example: "CMAppClone-v1234567-x.apk" becomes "v1234567-x.apk" after the first dash, and
        // then "1234567" after dropping one leading character and cutting at the next dash. Seven
        // characters pass, so the value is parsed. A null name or a missing second dash throws,
        // and the method returns -1.
        long vercode = -1;
        try {
            String vercodeString = filename.substring(filename.indexOf("-") + 1,filename.length());
            vercodeString = vercodeString.substring(1,vercodeString.indexOf("-"));
            if (vercodeString.length() == 7) {
                vercode = Commons.parseLong(vercodeString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            vercode = -1;
        }
        return vercode;
    }

    /**
     * Qualifies only with non-null settings, a URL containing the expected file-name marker, and
     * an installed version at or below the settings' getVersionTooOld threshold.
     */
    private boolean goodForNotification() {
        if(mSetting == null) {
            LogUtils.LOGD("AutoDownloadTask", "goodForNotification(): mSetting is null");
            return false;
        }
        // 有更新包的下载地址等等条件
        String name = getApkName(mSetting.getApkUrl());
        if(name == null) {
            LogUtils.LOGD("AutoDownloadTask", "goodForNotification(): Failed to get APK URL");
            return false;
        }
        // 当前apk版本过低
        if(!ifCurrApkVerIsLow(mSetting.getVersionTooOld())) {
            LogUtils.LOGD("AutoDownloadTask", "goodForNotification(): Already latest version");
            return false;
        }
        return true;
    }

    /**
     * Qualifies only with non-null settings, a usable file name, and an installed version within
     * the inclusive range from getForceDialogVersionLow to getForceDialogVersionHigh.
     */
    private boolean goodForPopup() {
        if(mPopupSetting == null) {
            LogUtils.LOGD("AutoDownloadTask", "goodForPopup(): mPopupSetting is null");
            return false;
        }

        // 有更新包的下载地址等等条件
        String name = getApkName(mPopupSetting.getApkUrl());
        if(name == null) {
            LogUtils.LOGD("AutoDownloadTask", "goodForPopup(): Failed to get APK URL");
            return false;
        }
        // 当前版本在强制更新的低高版本号之内
        long versionCode = PluginAppUtils.getVersionCode(mContext.getPackageName());
        if(versionCode < mPopupSetting.getForceDialogVersionLow() || versionCode > mPopupSetting.getForceDialogVersionHigh()) {
            LogUtils.LOGD("AutoDownloadTask", "goodForPopup(): Not in upgrade range");
            return false;
        }
        return true;
    }
}
