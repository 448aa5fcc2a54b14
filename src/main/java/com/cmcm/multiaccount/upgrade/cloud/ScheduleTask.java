/*
 * Sets up the app-wide scheduler that periodically pulls cloud settings. start builds a
 * TaskScheduler, attaches a network-change trigger, adds four pull tasks and starts their alarms.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.utils.AppUtils;

public class ScheduleTask {
    private static ScheduleTask sInstance = null;
    private Context mContext = null;
    private TaskScheduler mTaskScheduler;

    /**
     * Lazily creates the single instance with the application context from AppUtils. The method is
     * synchronized, so concurrent first calls share one instance.
     */
    public static synchronized ScheduleTask getInstance() {
        if (sInstance == null) {
            sInstance = new ScheduleTask(AppUtils.getContext());
        }
        return sInstance;
    }

    private ScheduleTask(Context context) {
        this.mContext = context;
    }

    public void start() {
        // The trigger is added before startTasks because the one-time registerTriggers step inside
        // startTasks is what starts its listener.
        this.mTaskScheduler = new TaskScheduler(this.mContext);
        NetConnectionTimingTrigger netConnectionTimingTrigger = new NetConnectionTimingTrigger(this.mContext, "net_connection_changed_trigger");
        this.mTaskScheduler.addTimingTrigger(netConnectionTimingTrigger);
        IRegularTask task1 = new PullCloudUpgradeSettingRegularTask(this.mContext);
        IRegularTask task2 = new PullCloudUpgradePopupWindowRegularTask(this.mContext);
        IRegularTask task3 = new PullCloudAppRecommendationRegularTask(this.mContext);
        IRegularTask task4 = new PullCloudFeatureConfigRegularTask(this.mContext);
        // Only the upgrade-setting and popup-window tasks are registered with the network trigger;
        // the other two run purely on their alarms.
        netConnectionTimingTrigger.registerTask(task1);
        netConnectionTimingTrigger.registerTask(task2);
        this.mTaskScheduler.addTask(task1);
        this.mTaskScheduler.addTask(task2);
        this.mTaskScheduler.addTask(task3);
        this.mTaskScheduler.addTask(task4);
        this.mTaskScheduler.startTasks();
    }
}
