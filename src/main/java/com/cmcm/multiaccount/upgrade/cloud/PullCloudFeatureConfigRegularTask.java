/*
 * Schedules the daily pull of the cloud feature configuration in the same form as the
 * app-recommendation task. It passes BaseRegularTask a one-day interval, a one-second first delay,
 * a preference key for the last check time and an action name. Each run builds a new
 * PullCloudFeatureConfigTask and calls pull.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

public class PullCloudFeatureConfigRegularTask extends BaseRegularTask {

	private static final long PULL_CLOUD_FEATURE_CONFIG_INTERVAL = 24 * 60 * 60 * 1000;
	private static final long PULL_CLOUD_FEATURE_CONFIG_FIRST_DELAY = 1 * 1000;
	private static final String KEY_LAST_PULL_CLOUD_FEATURE_CONFIG = "key_last_pull_cloud_feature_config";
	private static final String ACTION_SCHEDULE_PULL_CLOUD_FEATURE_CONFIG = "com.cmcm.multiaccount.ACTION_SCHEDULE_PULL_CLOUD_FEATURE_CONFIG";

	public PullCloudFeatureConfigRegularTask(Context context) {
		super(context, "pull_cloud_feature_config");
	}

	@Override
	public String getAction() {
		return ACTION_SCHEDULE_PULL_CLOUD_FEATURE_CONFIG;
	}

	@Override
	public Runnable getJob() {
		return new Runnable() {

			@Override
			public void run() {
				LogUtils.LOGW("RegularTask", "task=" + getName() + " executing");
				PullCloudFeatureConfigTask task = new PullCloudFeatureConfigTask(mContext);
				task.pull();
			}
		};
	}

	@Override
	public long getDelayForFirstTime() {
		return PULL_CLOUD_FEATURE_CONFIG_FIRST_DELAY;
	}

	@Override
	public long getInterval() {
		return PULL_CLOUD_FEATURE_CONFIG_INTERVAL;
	}

	@Override
	public String getLastCheckTimeKey() {
		return KEY_LAST_PULL_CLOUD_FEATURE_CONFIG;
	}

	/**
	 * Gates the job on network availability, as reported by NetWorkConnectUtil for the context
	 * handed to the constructor.
	 */
	@Override
	public boolean meetTriggerCondition() {
		return NetWorkConnectUtil.isNetworkAvailable(mContext);
	}

}
