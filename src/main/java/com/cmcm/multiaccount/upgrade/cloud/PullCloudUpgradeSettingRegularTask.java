/*
 * Plugs the periodic pull of the cloud upgrade setting into BaseRegularTask by supplying its
 * hooks: an action string, a job that runs PullCloudUpgradeSettingTask, a first delay of 1,000 ms,
 * a 12-hour interval, a preference key for the last check time and a network-available trigger
 * condition.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

public class PullCloudUpgradeSettingRegularTask extends BaseRegularTask {

    private static final String ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_SETTING =
                                                    "com.cmcm.multiaccount.ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_SETTING";
    private static final String KEY_LAST_PULL_CLOUD_UPGRADE_SETTING = "key_last_pull_cloud_upgrade_setting";
    private static final long   PULL_CLOUD_UPGRADE_SETTING_FIRST_DELAY = 1000;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms; the int product fits before widening to long.
     */
    private static final long   PULL_CLOUD_UPGRADE_SETTING_INTERVAL = 12 * 60 * 60 * 1000;

    public PullCloudUpgradeSettingRegularTask(Context context) {
        super(context, "pull_cloud_upgrade_setting");
    }

    @Override
    public String getAction() {
        return ACTION_SCHEDULE_PULL_CLOUD_UPGRADE_SETTING;
    }

    @Override
    public Runnable getJob() {
        // Each run builds a fresh PullCloudUpgradeSettingTask, so that task reads its URLs from
        // CloudSettingConfigManager at that moment.
        return new Runnable() {
            @Override
            public void run() {
                LogUtils.LOGW("RegularTask", "task=" + PullCloudUpgradeSettingRegularTask.this.getName() + " executing");
                PullCloudUpgradeSettingTask task = new PullCloudUpgradeSettingTask(mContext);
                task.pull();
            }
        };
    }

    @Override
    public long getDelayForFirstTime() {
        return PULL_CLOUD_UPGRADE_SETTING_FIRST_DELAY;
    }

    @Override
    public long getInterval() {
        return PULL_CLOUD_UPGRADE_SETTING_INTERVAL;
    }

    @Override
    public String getLastCheckTimeKey() {
        return KEY_LAST_PULL_CLOUD_UPGRADE_SETTING;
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
