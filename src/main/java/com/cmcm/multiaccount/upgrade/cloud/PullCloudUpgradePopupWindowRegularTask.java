/*
 * Plugs the periodic pull of the cloud upgrade popup window setting into BaseRegularTask by
 * supplying its hooks: an action string, the job to run, a first delay, a repeat interval, a
 * preference key for the last check time and a trigger condition.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

public class PullCloudUpgradePopupWindowRegularTask extends BaseRegularTask {

    private static final String ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_POPUP_JSON =
                                                    "com.cmcm.multiaccount.ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_POPUP_JSON";
    private static final String KEY_LAST_PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING = "key_last_pull_cloud_upgrade_popup_window_setting";
    /**
     * 1,500 ms, which is 500 ms later than the 1,000 ms first delay of
     * PullCloudUpgradeSettingRegularTask.
     */
    private static final long   PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_FIRST_DELAY = 1500;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms, or 12 hours; the int product stays well under
     * Integer.MAX_VALUE before widening to long.
     */
    private static final long   PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_INTERVAL = 12 * 60 * 60 * 1000;

    public PullCloudUpgradePopupWindowRegularTask(Context context) {
        super(context, "pull_cloud_upgrade_popup_window_setting");
    }

    @Override
    public String getAction() {
        return ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_POPUP_JSON;
    }

    @Override
    public Runnable getJob() {
        // A new PullUpgradePopupSettingTask is built on each run rather than kept in a field.
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.LOGW("RegularTask",
                        "task=" + PullCloudUpgradePopupWindowRegularTask.this.getName() + " executing");
                PullUpgradePopupSettingTask task = new PullUpgradePopupSettingTask(mContext);
                task.pull();
            }
        };
    }

    @Override
    public long getDelayForFirstTime() {
        return PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_FIRST_DELAY;
    }

    @Override
    public long getInterval() {
        return PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING_INTERVAL;
    }

    @Override
    public String getLastCheckTimeKey() {
        return KEY_LAST_PULL_CLOUD_UPGRADE_POPUP_WINDOW_SETTING;
    }

    @Override
    public boolean meetTriggerCondition() {
        // True only when NetWorkConnectUtil reports a usable network.
        if(NetWorkConnectUtil.isNetworkAvailable(mContext)) {
            return true;
        }
        return false;
    }
}
