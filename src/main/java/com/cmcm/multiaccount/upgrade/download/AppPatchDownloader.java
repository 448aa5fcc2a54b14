/*
 * Downloads a binary patch for an installed APK and rebuilds the new APK from it. downloadAppPatch
 * stores the tag, the old APK path and the expected digest on a DownloadBean, registers this
 * singleton as the callback and queues the task with Downloadproxy. When the download completes,
 * onComplete applies the patch to the old APK, writes the result into the merged directory as
 * tag.apk and checks its digest. It then reports the outcome through the single IAppPatchListener
 * set by setOnMergedListener. The patch and merged directories are resolved once, in the
 * constructor, and shared by all tasks.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.SPhoneHelper;
import com.cmcm.multiaccount.upgrade.util.XDelta3;
import com.cmcm.support.a.f;

import java.io.File;

/**
 * Download callback that does real work only in onComplete, onResume and onException; the other
 * callbacks just log.
 */
public class AppPatchDownloader implements IDownloadCallback {

    private static final String TAG = "AppPatchDownloader";
    /**
     * Created lazily under the class lock, so every caller shares one instance, one listener and
     * one set of work directories.
     */
    private static AppPatchDownloader sInstance;
    private XDelta3                  mXDelta3;
    private Context                  mContext;
    private Downloadproxy            mDownloadproxy;
    private IAppPatchListener        mListener;
    /**
     * Holds the downloaded .diff files, one per tag.
     */
    private File                     mAppPatchDir;
    /**
     * Holds the rebuilt APKs, one per tag, which are kept so a later completion with a matching
     * digest can reuse them.
     */
    private File                     mAppMergedDir;

    /**
     * Only the Context passed on the first call is kept; later calls get the same instance
     * whatever context they pass.
     */
    public static synchronized AppPatchDownloader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppPatchDownloader(context);
        }
        return sInstance;
    }

    /**
     * The downloader proxy and the work directories are set up before any download can be queued,
     * because downloadAppPatch and onComplete both depend on them.
     */
    private AppPatchDownloader(Context context) {
        mContext = context;
        mDownloadproxy = Downloadproxy.initInstance(mContext);
        mXDelta3 = new XDelta3();
        prepareWorkPath();
    }

    public void setOnMergedListener(IAppPatchListener listener) {
        mListener = listener;
    }

    /**
     * Builds cmTransfer/download/app/patch and cmTransfer/download/app/merged under external
     * storage, one level at a time. mkdir creates only the last path element, so each parent has
     * to exist before its child is made.
     */
    public void prepareWorkPath() {
        File sdcard = Environment.getExternalStorageDirectory();
        File cmTransfer = new File(sdcard, "cmTransfer");
        if (!cmTransfer.exists()) {
            cmTransfer.mkdir();
        }

        File download = new File(cmTransfer, "download");
        if (!download.exists()) {
            download.mkdir();
        }

        File app = new File(download, "app");
        if (!app.exists()) {
            app.mkdir();
        }

        File patch = new File(app, "patch");
        if (!patch.exists()) {
            patch.mkdir();
        }
        mAppPatchDir = patch;

        File merged = new File(app, "merged");
        if (!merged.exists()) {
            merged.mkdir();
        }
        mAppMergedDir = merged;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void onStart(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onStart");
    }

    @Override
    public void onRestoreDownload(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onRestoreDownload, startPos=" + entity.mStartPos
                + ", downloadSize=" + entity.mDownloadSize);
    }

    @Override
    public void onWait(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onWait");
    }

    @Override
    public void onUpdate(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onUpdate");
    }

    /**
     * Every exit path reports at most one onSuccess or onFailed for the tag, and the finally block
     * removes the patch file whatever the outcome.
     */
    @Override
    public void onComplete(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onComplete");
        // These values come from the bean that downloadAppPatch filled in for this tag.
        String tag = entity.getTagString();
        String md5 = entity.getMD5();
        String oldApkPath = entity.getOldApkFilePath();
        String patchFilePath = entity.getPath();
        try{
            File ap = new File(mAppMergedDir, tag+".apk");
            // A leftover tag.apk whose digest matches is reported as a success without patching.
            // If the digest does not match, the file is deleted so the patch can write a fresh
            // one.
            if (ap.exists()) {
                boolean md5Match = checkMD5(md5, ap);
                if (md5Match) {
                    LogUtils.LOGD(TAG, "[AppPatchDownloader.onComplete] already exists newApkFile=" + ap);
                    if(mListener != null) {
                        mListener.onSuccess(tag, oldApkPath, ap.getAbsolutePath());
                    }
                    return;
                }
                //md5 not equals
                ap.delete();
            }

            File oldApkFile = new File(oldApkPath);
            if (!oldApkFile.exists()) {
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] not exists oldApkFile=" + oldApkPath);
                if(mListener != null) {
                    mListener.onFailed(tag, "[AppPatchDownloader.onComplete] not exists oldApkFile=" + oldApkPath);
                }
                return;
            }

            File patchFile = new File(patchFilePath);
            if (!patchFile.exists()) {
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] not exists patchFile=" + patchFilePath);
                if(mListener != null) {
                    mListener.onFailed(tag, "[AppPatchDownloader.onComplete] not exists patchFile=" + patchFilePath);
                }
                return;
            }

            long freeSdcardSize = SPhoneHelper.getSdcardFreeSize(Environment.getExternalStorageDirectory().getPath());
            // The free space must be strictly greater than the old APK plus the patch. For
            // example, a 30 MB APK and a 5 MB patch need more than 35 MB free, so exactly 35 MB is
            // rejected.
            if (freeSdcardSize <= (oldApkFile.length() + patchFile.length())) {
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] not enough Sdcard space");
                if(mListener != null) {
                    mListener.onFailed(tag, "[AppPatchDownloader.onComplete] not enough Sdcard space");
                }
                return;
            }

            LogUtils.LOGD(TAG, "[AppPatchDownloader.onComplete] before XDelta3.ApplyPatch, tag=" + tag + ", patchFilePath=" +patchFilePath);
            int ret = -1;
            // Locking on the class object lets only one patch application run at a time, even when
            // completions arrive on different threads.
            synchronized(AppPatchDownloader.class){
                ret = mXDelta3.ApplyPatch(oldApkPath, patchFilePath, ap.getAbsolutePath());
            }
            // Any nonzero return from ApplyPatch counts as failure and is passed on in the error
            // message.
            if (ret != 0){
                LogUtils.LOGE(TAG, "mXDelta3.ApplyPatch failed!, ret=" + ret);
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] XDelta3.ApplyPatch error, ret=" + ret);
                if(mListener != null) {
                    mListener.onFailed(tag, "mXDelta3.ApplyPatch error, ret=" + ret);
                }
                return;
            }
            LogUtils.LOGD(TAG, "[AppPatchDownloader.onComplete] XDelta3.ApplyPatch success");

            // A zero return is not trusted alone; the output file must also exist.
            if (!ap.exists()) {
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] not exists target ap=" + ap.getPath());
                if(mListener != null) {
                    mListener.onFailed(tag, "[AppPatchDownloader.onComplete] not exists target ap=" + ap.getPath());
                }
                return;
            }

            // On a digest mismatch the output is deleted, so the reuse check at the top cannot
            // return a bad APK later.
            if (!checkMD5(md5, ap)) {
                LogUtils.LOGE(TAG, "[onComplete] checkMD5 failed!, tag=" + tag + ", oldApk=" + oldApkPath);
                LogUtils.LOGD(TAG, "[onComplete] patchFile md5=" + f.a(patchFile));
                LogUtils.LOGE(TAG, "[AppPatchDownloader.onComplete] tag=" + tag + ", oldApk=" + oldApkPath);
                ap.delete();
                if(mListener != null) {
                    mListener.onFailed(tag, "checkMD5 failed!");
                }
                return;
            }

            LogUtils.LOGD(TAG, "[AppPatchDownloader.onComplete] notify onSuccess");
            if(mListener != null) {
                mListener.onSuccess(tag, oldApkPath, ap.getAbsolutePath());
            }
        } finally {
            // This runs on every path, including the early reuse return, so retrying the same tag
            // always needs a new download of the patch.
            File patchFile = new File(patchFilePath);
            if (patchFile.exists()) {
                patchFile.delete();//clear patch file cache
            }
        }
    }

    @Override
    public void onFail(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onFail");
    }

    /**
     * A resumed download is passed to the listener as a retry for that tag.
     */
    @Override
    public void onResume(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onReset");
        if (mListener != null) {
            mListener.onRetry(entity.getTagString());
        }
    }

    @Override
    public void onStop(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onStop");
    }

    @Override
    public void onCancel(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onCancel");
    }

    @Override
    public void onDestroy(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onDestroy");
    }

    @Override
    public void onConnectionSuccess(DownloadBean entity) throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.onConnectionSuccess");
    }

    /**
     * If the entity is null the exception is only logged, because there is no tag to report the
     * failure under.
     */
    @Override
    public void onException(DownloadBean entity, int errorCode, ErrorDispatchResult result)
            throws RemoteException {
        LogUtils.LOGD(TAG, "[AppPatchDownloader.onException], url="
                + (entity != null ? entity.mUrl : "") + ", error=" + errorCode);
        if (mListener != null && entity != null) {
            mListener.onFailed(entity.getTagString(), "onException");
        }
    }

    /**
     * This callback always reports an id of 0.
     */
    @Override
    public long getId() throws RemoteException {
        LogUtils.LOGD(TAG, "AppPatchDownloader.getId");
        return 0;
    }

    /**
     * The file name comes from the tag alone, so tag "abc" gives patch/abc.diff and two tasks with
     * the same tag share one file.
     */
    private String getPatchSavePath(String tag) {
        File savePath = new File(mAppPatchDir, tag+".diff");
        return savePath.getAbsolutePath();
    }

    /**
     * Any stale patch with this tag's name is deleted first, so the new download does not begin
     * from old contents. The old APK path, the tag and the expected digest are carried on the bean
     * so that onComplete can read them back.
     */
    public void downloadAppPatch(String tag, String patchUrl, String oldApkFilePath, String dstApkMd5) {
        String savePath = getPatchSavePath(tag);
        File saveFile = new File(savePath);
        if (saveFile.exists()) {
            saveFile.delete();
        }
        DownloadBean entity = new DownloadBean(patchUrl, savePath);
        entity.setOldApkFilePath(oldApkFilePath);
        entity.setTagString(tag);
        entity.setMD5(dstApkMd5);
        entity.addCallback(this);
        mDownloadproxy.addTask(entity);
    }

    /**
     * Validate the update file against a supplied MD5 digest
     *
     * @param md5String The MD5 digest
     * @param updateFile File to validate
     * @return Result of validation
     */
    private static boolean checkMD5(String md5String, File updateFile) {
        // An empty or null digest always yields false. With it, onComplete never reuses an
        // existing APK and always fails after patching.
        if (TextUtils.isEmpty(md5String) || updateFile == null) {
            LogUtils.LOGE(TAG, "MD5 string empty or updateFile null");

            return false;
        }
        // A null result from f.a is treated as a failed check instead of being compared.
        String calculatedDigest = f.a(updateFile);
        if (calculatedDigest == null) {
            LogUtils.LOGE(TAG, "calculatedDigest null");
            return false;
        }

        LogUtils.LOGV(TAG, "Calculated digest: " + calculatedDigest);
        LogUtils.LOGV(TAG, "Provided digest: " + md5String);

        // The comparison ignores case, so upper-case and lower-case hex forms of the same digest
        // match.
        return calculatedDigest.equalsIgnoreCase(md5String);
    }

    /**
     * Receives the result of each tag's patch. newApkPath in onSuccess is the absolute path of
     * tag.apk in the merged directory.
     */
    public interface IAppPatchListener {
        public void onSuccess(String tag, String oldApkPath, String newApkPath);
        public void onFailed(String tag, String errorMsg);
        public void onRetry(String tag);
    }

}
