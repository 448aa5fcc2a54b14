/*
 * Downloads an upgrade APK through the shared Downloadproxy into a fixed upgrade directory, then
 * checks the file's MD5 before handing it to a single registered DownloadCallBack. One
 * process-wide instance is created lazily from the application context. Its constructor prepares
 * the directory so that getSavePath works from the start. downloadUpgradeApp builds one
 * DownloadBean with this object as its callback, deletes any file already at the target path and
 * queues the task. The proxy then reports through the IDownloadCallback methods, and only
 * onComplete and onException reach the registered listener.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.cmcm.multiaccount.upgrade.common.Constants;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.MD5;
import com.cmcm.multiaccount.upgrade.util.SPhoneHelper;

import java.io.File;

/**
 * This class is used to download the app update package.
 */

public class UpgradeDownloader implements IDownloadCallback {

    private static final String TAG = "UpgradeDownloader";

    private Context mContext;
    private Downloadproxy mDownloadproxy;
    private DownloadBean mDownloadBean;
    /**
     * The single listener; registering replaces any earlier one. While it is null, completion and
     * errors are only logged.
     */
    private DownloadCallBack mCallBack;
    private File mUpgradeDir;
    /**
     * Created under the class lock in getInstance; later calls ignore the context they pass.
     */
    private static UpgradeDownloader mInstance;

    /**
     * Singleton mode get function.
     *
     * @param context Activity context.
     */
    public synchronized static UpgradeDownloader getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UpgradeDownloader(context);
        }

        return mInstance;
    }

    private UpgradeDownloader(Context context) {
        // The application context is kept instead of the caller's, because the singleton outlives
        // any activity passed in.
        mContext = context.getApplicationContext();
        mDownloadproxy = Downloadproxy.initInstance(mContext);

        // Runs before any download, so mUpgradeDir is set by the time getSavePath is called.
        prepareWorkPath();
    }

    /**
     * Create the upgrade directory on external storage, the one the upgrade dialog installs from,
     * and use it as save path.
     */
    public void prepareWorkPath() {
        File upgrade = new File(Constants.getFileDir(100));
        if (!upgrade.exists()) {
            // Creates missing parent directories too; an existing directory is reused as it is.
            upgrade.mkdirs();
        }

        mUpgradeDir = upgrade;
    }

    /**
     * Get the upgrade directory.
     */
    public File getUpgradeApk() {
        return mUpgradeDir;
    }

    /**
     * Get upgrade apk file saved path: the url's file name in the upgrade directory.
     */
    public String getSavePath(String url) {
        // Takes everything after the last slash, so a url ending in "/pkg/app-2.apk" saves as
        // "app-2.apk" in the upgrade directory. A url with no slash is used whole, because
        // lastIndexOf gives -1 and substring(0) returns the full string.
        File savePath = new File(mUpgradeDir, url.substring(url.lastIndexOf('/') + 1));
        return savePath.getAbsolutePath();
    }

    /**
     * Download the app update package.
     *
     * @param url    Upgrade url.
     * @param apkMd5 Package md5.
     */
    public void downloadUpgradeApp(String url, String apkMd5) {

        LogUtils.LOGD(TAG, "UpgradeDownloader.downloadUpgradeApp");
        // Replaces the bean from any earlier call, so deleteTaskById can cancel only the newest
        // task. The bean also carries the MD5 that onComplete checks.
        mDownloadBean = new DownloadBean(url, getSavePath(url), this);
        mDownloadBean.setMD5(apkMd5);
        // Must run after the bean is built, since it reads the target path from it. It must also
        // run before queuing, so that an old or partial file at that path is not taken for the new
        // download.
        deleteOldApk();
        mDownloadproxy.addTask(mDownloadBean);
    }

    /**
     * Delete old upgrade package.
     */
    private void deleteOldApk() {
        File savePath = new File(mDownloadBean.getPath());
        if (savePath.exists()) {
            savePath.delete();
        }
    }

    /**
     * Cancel download.
     */
    public void deleteTaskById() {
        if (mDownloadBean != null) {
            // Does nothing if no download has been started yet.
            Downloadproxy.deleteTaskById(this.mDownloadBean.mTaskId);
        }
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void onStart(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onStart");
    }

    @Override
    public void onRestoreDownload(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onRestoreDownload");
    }

    @Override
    public void onWait(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onWait");
    }

    @Override
    public void onUpdate(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onUpdate");
    }

    @Override
    public long getId() throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.getId");
        // Reports id 0 for every call.
        return 0L;
    }

    @Override
    public void onComplete(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onComplete");

        File apkFile = new File(downloadBean.getPath());
        String md5 = downloadBean.getMD5();
        // A checksum mismatch deletes the file so it cannot be installed. It is reported to the
        // listener as a storage error, the same signal onException sends when wifi is up.
        if (!MD5.checkMD5(md5, apkFile)) {
            LogUtils.LOGE(TAG, "checkMD5 failed!");
            apkFile.delete();
            if (mCallBack != null) {
                mCallBack.OnSDCardException();
            }
        } else {
            if (mCallBack != null) {
                mCallBack.OnDownloadComplete(apkFile);
            }
        }
    }

    @Override
    public void onFail(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onFail");
    }

    @Override
    public void onStop(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onStop");
    }

    @Override
    public void onCancel(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onCancel");
    }

    @Override
    public void onDestroy(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onDestroy");
    }

    @Override
    public void onConnectionSuccess(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onConnectionSuccess");
    }

    @Override
    public void onException(DownloadBean downloadBean, int flag, ErrorDispatchResult ret)
            throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onException");
        // With wifi active the failure is reported as a storage error, otherwise as a network
        // error. The flag and ErrorDispatchResult arguments are not consulted.
        if (SPhoneHelper.isWiFiActive(mContext)) {
            if (mCallBack != null) {
                mCallBack.OnSDCardException();
            }
        } else {
            if (mCallBack != null) {
                mCallBack.OnNetWorkException();
            }
        }
    }

    @Override
    public void onResume(DownloadBean downloadBean) throws RemoteException {
        LogUtils.LOGD(TAG, "UpgradeDownloader.onResume");
    }

    /**
     * Regist download callback listener.
     *
     * @param callBack download files failed callback.
     */
    public void registDownloadCallBack(DownloadCallBack callBack) {
        // Overwrites any listener registered before.
        mCallBack = callBack;
    }

    /**
     * Unregist download callback listener; currently does nothing.
     *
     * @param callBack download files failed callback.
     */
    public void unRegistDownloadCallBack(DownloadCallBack callBack) {

    }

    public interface DownloadCallBack {

        void OnDownloadComplete(File apkFile);

        void OnNetWorkException();

        void OnSDCardException();
    }
}
