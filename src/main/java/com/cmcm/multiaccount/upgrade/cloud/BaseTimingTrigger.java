/*
 * Base for triggers that fire registered tasks. registerTask records each task's action string and
 * links the task back to this trigger, and subclasses start and stop the listener that reports
 * through OnTimingTriggerListener.onTrigger with that action list. A per-action boolean flag is
 * persisted through TriggerTaskPreferenceManager under a key built from the subclass prefix, the
 * action and the subclass postfix.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.pref.TriggerTaskPreferenceManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTimingTrigger {
    protected Context mContext;
    protected OnTimingTriggerListener mOnTimingTriggerListener;
    protected List<String> mTaskActionList;
    protected String mName;
    public interface OnTimingTriggerListener {
        void onTrigger(String timingAction, List<String> taskActionList);
    }

    public void setOnTimingTriggerListener(OnTimingTriggerListener listener) {
        mOnTimingTriggerListener = listener;
    }

    public BaseTimingTrigger(Context context, String name) {
        mContext = context;
        mName = name;
    }

    public void registerTask(IRegularTask task) {
        // The list is created on the first registration, so it stays null for a trigger with no
        // tasks; registering the same task twice adds its action twice.
        if (mTaskActionList == null) {
            mTaskActionList = new ArrayList<String>();
        }
        mTaskActionList.add(task.getAction());
        task.setTimingTrigger(this);
    }

    protected String getName() {
        return mName;
    }

    protected abstract void startListener();

    protected abstract void stopListener();


    public void setNeedExecuteWhenTrigger(String action, boolean need) {
        // Example: prefix "a_", action "sync" and postfix "_b" give the key "a_sync_b"; commit is
        // called right after each put.
        String saveKey = getSaveMarkPrefix() + action + getSaveMarkPostfix();
        TriggerTaskPreferenceManager.getInstance(mContext).putBoolean(saveKey, need);
        TriggerTaskPreferenceManager.getInstance(mContext).commit();
    }

    public boolean isNeedExecuteWhenTrigger(String action) {
        String saveKey = getSaveMarkPrefix() + action + getSaveMarkPostfix();
        // Returns false when no flag has been saved for the action.
        return TriggerTaskPreferenceManager.getInstance(mContext).getBoolean(saveKey, false);
    }

    protected abstract String getSaveMarkPostfix();

    protected abstract String getSaveMarkPrefix();
}
