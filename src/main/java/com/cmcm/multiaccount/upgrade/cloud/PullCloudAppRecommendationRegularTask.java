/*
 * Schedules the daily pull of cloud app recommendations. It hands BaseRegularTask an action name,
 * a job, a first delay, an interval, a preference key for the last check time, and a
 * network-availability condition. Each run of the job creates a fresh
 * PullCloudAppRecommendationTask and calls pull on whatever thread runs the job.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

public class PullCloudAppRecommendationRegularTask extends BaseRegularTask {

	/**
	 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. The int product fits without overflow before
	 * it is widened to long.
	 */
	private static final long PULL_CLOUD_APP_RECOMMENDATION_INTERVAL = 24 * 60 * 60 * 1000;
	private static final long PULL_CLOUD_APP_RECOMMENDATION_FIRST_DELAY = 1 * 1000;
	private static final String KEY_LAST_PULL_CLOUD_APP_RECOMMENDATION = "key_last_pull_cloud_app_recommendation";
	private static final String ACTION_SCHEDULE_PULL_CLOUD_APP_RECOMMENDATION = "com.cmcm.multiaccount.ACTION_SCHEDULE_PULL_CLOUD_APP_RECOMMENDATION";

	public PullCloudAppRecommendationRegularTask(Context context) {
		super(context, "pull_cloud_app_recommendation");
	}

	@Override
	public String getAction() {
		return ACTION_SCHEDULE_PULL_CLOUD_APP_RECOMMENDATION;
	}

	@Override
	public Runnable getJob() {
		return new Runnable() {

			@Override
			public void run() {
				LogUtils.LOGW("RegularTask", "task=" + getName() + " executing");
				PullCloudAppRecommendationTask task = new PullCloudAppRecommendationTask(mContext);
				task.pull();
			}
		};
	}

	@Override
	public long getDelayForFirstTime() {
		return PULL_CLOUD_APP_RECOMMENDATION_FIRST_DELAY;
	}

	@Override
	public long getInterval() {
		return PULL_CLOUD_APP_RECOMMENDATION_INTERVAL;
	}

	@Override
	public String getLastCheckTimeKey() {
		return KEY_LAST_PULL_CLOUD_APP_RECOMMENDATION;
	}

	@Override
	public boolean meetTriggerCondition() {
		return NetWorkConnectUtil.isNetworkAvailable(mContext);
	}

}
