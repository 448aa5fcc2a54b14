/*
 * Background service that listens for wifi events through the shared KWifiReceiver and starts an
 * automatic upgrade download at most once per 24 hours. The listener is registered in onCreate and
 * removed in onDestroy, so events arrive only while the service exists. The time of the last
 * attempt lives in UpgradePreference, which keeps the 24-hour spacing across service restarts;
 * mLastTryUpdatetTime only mirrors that stored value. onStartCommand only notes that it has run
 * and asks to be restarted if the service is killed.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cmcm.multiaccount.upgrade.common.KWifiReceiver;
import com.cmcm.multiaccount.upgrade.pref.UpgradePreference;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.AppUtils;

/**
 * Background service that starts an automatic upgrade download when wifi comes on.
 */

public class UpgradeService extends Service {
    public static final String TAG = UpgradeService.class.getSimpleName();
    /**
     * Set on the first onStartCommand and never cleared; it only affects logging.
     */
    private boolean mIsStarted = false;

    /**
     * Define the last try upgrade time.
     */
    private long mLastTryUpdatetTime = 0;
    /**
     * Define try upgrade time limit.
     */
    private static final long TRY_UPDATE_TIME_LIMIT = 24 * 60 * 60 * 1000;

    private KWifiReceiver.Listener mApkDownLoadListener = new KWifiReceiver.Listener() {

        @Override
        public void onStateChange(int event) {

            // 4: wifi on
            if (event == 4) {
                LogUtils.LOGD(TAG, "apk down load : wifi on event..");
                long timeNow = System.currentTimeMillis();

                //first get last pull apk time from preference.
                mLastTryUpdatetTime = UpgradePreference.getInstance()
                        .getLastStartUpgradeTime();

                /**
                 * the time interval are enough so pull apk every 24 hours.
                 */
                if (timeNow - mLastTryUpdatetTime > TRY_UPDATE_TIME_LIMIT) {
                    LogUtils.LOGD(TAG, "auto pull apk will start right now.");
                    // The time is saved before the channel check and before the task runs, so a
                    // skipped or failed attempt still waits a full day. With a last attempt at 0,
                    // an event at 86,400,001 ms starts a try, while one at 86,400,000 does not,
                    // because the test is strictly greater.
                    mLastTryUpdatetTime = timeNow;
                    UpgradePreference.getInstance().setLastStartUpgradeTime(mLastTryUpdatetTime);

                    /**
                     * start the auto download task if the channel check passes.
                     */
                    if (AppUtils.isInvalidChannel()) {
                        // Each qualifying event starts a new AutoDownloadTask, but only when
                        // AppUtils.isInvalidChannel() returns true.
                        AutoDownloadTask mAutoDownloadTask = new AutoDownloadTask();
                        mAutoDownloadTask.start();
                    }
                } else {
                    LogUtils.LOGD(TAG, "time interval is short so do not pull apk now.");
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.LOGD(TAG, "[onCreate] channel: " + AppUtils.getBornChannel());

        KWifiReceiver.getInstance().registerListener(mApkDownLoadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.LOGD(TAG, "[onDestroy]");

        KWifiReceiver.getInstance().unRegisterListener(mApkDownLoadListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.LOGD(TAG, "[onStart]");

        try {
            if (!mIsStarted) {
                mIsStarted = true;
                LogUtils.LOGD(TAG, "[onStart] start UpgradeService");
            }
        } catch (Exception e) {
            LogUtils.LOGD(TAG, "[onStart] error=" + e.getMessage());
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the listener again.
        return START_STICKY;
    }
}
