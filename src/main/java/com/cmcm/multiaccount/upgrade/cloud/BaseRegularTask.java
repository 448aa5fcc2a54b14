/*
 * Base for scheduled tasks that keeps the context, a fixed name and the trigger the task is
 * attached to. BaseTimingTrigger.registerTask sets that trigger, so getTimingTrigger returns null
 * until the task is registered.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

public abstract class BaseRegularTask implements IRegularTask {
    private BaseTimingTrigger mTimingTrigger;
    protected Context mContext;
    private String mName;

    protected static final String TAG = "RegularTask";

    public BaseRegularTask(Context context, String name) {
        mContext = context;
        mName = name;
    }

    @Override
    public final String getName() {
        return mName;
    }

    @Override
    public void setTimingTrigger(BaseTimingTrigger trigger) {
        mTimingTrigger = trigger;
    }

    @Override
    public BaseTimingTrigger getTimingTrigger() {
        return mTimingTrigger;
    }

}
