/*
 * Runs periodic background tasks from AlarmManager broadcasts and from optional triggers. Each
 * IRegularTask is keyed by its action string. startTasks registers one BroadcastReceiver for all
 * actions, starts the triggers and sets a first alarm for each task. When an alarm broadcast
 * arrives, the task's condition is checked on a single-thread pool. executeTask then runs the job
 * if the interval since the last run, kept in TriggerTaskPreferenceManager, has passed, and sets
 * the next alarm. A task whose condition fails is flagged on its trigger, and onTrigger later runs
 * flagged tasks when that trigger fires.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.cmcm.multiaccount.upgrade.pref.TriggerTaskPreferenceManager;
import com.cmcm.multiaccount.upgrade.util.KTimeUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskScheduler implements BaseTimingTrigger.OnTimingTriggerListener {
    private static final String TAG = "TaskScheduler";
    private AlarmManager mAlarmManager;
    private Context mContext;
    private boolean mHasRegisterActions = false;
    private boolean mHasRegisterTriggers = false;
    private TaskReceiver mReceiver;
    private List<IRegularTask> mTaskList;
    private Map<String, IRegularTask> mTaskMap;
    /**
     * There is one worker thread, so condition checks, executeTask calls and the jobs they queue
     * all run one at a time in submission order.
     */
    private ExecutorService mThreadPool = Executors.newFixedThreadPool(1);
    private List<BaseTimingTrigger> mTimingTriggerList;

    /**
     * Handles alarm broadcasts: the intent's action selects the task from mTaskMap. A null intent,
     * an empty action or an unknown action is ignored.
     */
    private class TaskReceiver extends BroadcastReceiver {
        private TaskReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    final IRegularTask task = (IRegularTask) TaskScheduler.this.mTaskMap.get(action);
                    if (task != null) {
                        TaskScheduler.this.mThreadPool.execute(new Runnable() {
                            public void run() {
                                // Checked on the worker thread rather than the main thread that
                                // delivers the broadcast.
                                if (task.meetTriggerCondition()) {
                                    LogUtils.LOGD(TaskScheduler.TAG, "[TaskReceiver.onReceive] task=" + task.getName() + ", meetTriggerCondition=true");
                                    TaskScheduler.this.executeTask(task);
                                    return;
                                }
                                LogUtils.LOGD(TaskScheduler.TAG, "[TaskReceiver.onReceive] task=" + task.getName() + " meetTriggerCondition=false");
                                // The condition was not met, so the task is flagged on its trigger
                                // for onTrigger to run when the trigger fires. An alarm is still
                                // set a full interval ahead, so the task is retried by either
                                // path.
                                BaseTimingTrigger timingTrigger = task.getTimingTrigger();
                                if (timingTrigger != null) {
                                    LogUtils.LOGD(TaskScheduler.TAG, "[TaskReceiver.onReceive] task=" + task.getName()
                                            + " setNeedExecuteWhenTrigger=true, trigger=" + timingTrigger.getName());
                                    timingTrigger.setNeedExecuteWhenTrigger(task.getName(), true);
                                }
                                TaskScheduler.this.scheduleNextTask(task.getAction(), task.getInterval());
                            }
                        });
                    }
                }
            }
        }
    }

    public TaskScheduler(Context context) {
        this.mContext = context;
        // "alarm" is the value of Context.ALARM_SERVICE.
        this.mAlarmManager = (AlarmManager) this.mContext.getSystemService("alarm");
    }

    /**
     * Lazily creates a synchronized Vector and a ConcurrentHashMap. A task whose action is already
     * present is ignored, so the first task added for an action wins and each action maps to
     * exactly one task.
     */
    public void addTask(IRegularTask task) {
        if (this.mTaskList == null) {
            this.mTaskList = new Vector();
        }
        if (this.mTaskMap == null) {
            this.mTaskMap = new ConcurrentHashMap();
        }
        String action = task.getAction();
        if (!this.mTaskMap.containsKey(action)) {
            LogUtils.LOGD(TAG, "name=" + task.getName() + ", action=" + action);
            this.mTaskList.add(task);
            this.mTaskMap.put(action, task);
        }
    }

    /**
     * Makes this scheduler the trigger's listener. Triggers are started only by the first
     * startTasks call, so this must be called before it.
     */
    public void addTimingTrigger(BaseTimingTrigger timingTrigger) {
        if (this.mTimingTriggerList == null) {
            this.mTimingTriggerList = new ArrayList();
        }
        this.mTimingTriggerList.add(timingTrigger);
        timingTrigger.setOnTimingTriggerListener(this);
    }

    /**
     * One receiver covers every task action. It is registered only when at least one task exists,
     * and tasks with empty actions get no filter entry.
     */
    private void registerActions() {
        if (this.mTaskList != null && this.mTaskList.size() != 0) {
            this.mReceiver = new TaskReceiver();
            IntentFilter filter = new IntentFilter();
            for (IRegularTask task : this.mTaskList) {
                if (task != null && !TextUtils.isEmpty(task.getAction())) {
                    filter.addAction(task.getAction());
                }
            }
            this.mContext.registerReceiver(this.mReceiver, filter);
        }
    }

    /**
     * Stops alarm dispatch by unregistering the receiver, then stops each trigger listener.
     */
    public void release() {
        unregisterActions();
        unregisterTriggers();
    }

    private void unregisterActions() {
        if (this.mReceiver != null) {
            this.mContext.unregisterReceiver(this.mReceiver);
            this.mReceiver = null;
        }
    }

    private void registerTriggers() {
        if (this.mTimingTriggerList != null && this.mTimingTriggerList.size() != 0) {
            for (BaseTimingTrigger trigger : this.mTimingTriggerList) {
                if (trigger != null) {
                    trigger.startListener();
                }
            }
        }
    }

    private void unregisterTriggers() {
        if (this.mTimingTriggerList != null && this.mTimingTriggerList.size() != 0) {
            for (BaseTimingTrigger trigger : this.mTimingTriggerList) {
                if (trigger != null) {
                    trigger.stopListener();
                }
            }
        }
    }

    /**
     * The two flags make registration happen once per instance. Each call still re-schedules every
     * task at its first-time delay, and a new alarm for the same action replaces the old one, so
     * calling again resets all pending alarms.
     */
    public void startTasks() {
        if (this.mTaskList != null && this.mTaskList.size() != 0) {
            if (!this.mHasRegisterActions) {
                this.mHasRegisterActions = true;
                registerActions();
            }
            if (!this.mHasRegisterTriggers) {
                this.mHasRegisterTriggers = true;
                registerTriggers();
            }
            for (IRegularTask task : this.mTaskList) {
                if (task != null) {
                    scheduleNextTask(task.getAction(), task.getDelayForFirstTime());
                }
            }
        }
    }

    /**
     * Last-run times are stored per task key, so intervals carry over across process restarts. 0
     * is the default meaning never run.
     */
    private long getLastTaskTime(String key, long defValue) {
        return TriggerTaskPreferenceManager.getInstance(this.mContext).getLong(key, defValue);
    }

    private void setLastTaskTime(String key, long newTime) {
        TriggerTaskPreferenceManager.getInstance(this.mContext).putLong(key, newTime);
        TriggerTaskPreferenceManager.getInstance(this.mContext).commit();
    }

    /**
     * Runs the job if it has never run, if it is due, or if the stored time is not in the past
     * (clock moved back or same millisecond). Otherwise it only sets an alarm for the remaining
     * time. Example: with an interval of 6 h and the last run 4 h ago, nothing runs and the next
     * alarm is in 2 h.
     */
    private void executeTask(IRegularTask task) {
        long triggerInterval = task.getInterval();
        long nowTime = System.currentTimeMillis();
        String taskTimeKey = task.getLastCheckTimeKey();
        long lastCheckTime = getLastTaskTime(taskTimeKey, 0);
        if (lastCheckTime == 0 || nowTime - lastCheckTime >= triggerInterval || nowTime - lastCheckTime <= 0) {
            LogUtils.LOGD(TAG, "execute task=" + task.getName());
            // The job is queued on the same single thread, so when this is called from a pool
            // runnable the job starts after that runnable returns. The last-run time is recorded
            // at queue time, not at completion.
            this.mThreadPool.execute(task.getJob());
            setLastTaskTime(taskTimeKey, nowTime);
            scheduleNextTask(task.getAction(), triggerInterval);
        } else {
            // Not due yet: wait for the rest of the interval
            scheduleNextTask(task.getAction(), triggerInterval - (nowTime - lastCheckTime));
        }
    }

    /**
     * Type 0 is AlarmManager.RTC_WAKEUP, an absolute wall-clock time that wakes the device. The
     * PendingIntent is identified by the action alone (request code 0, no flags), so each action
     * has one alarm and a new call replaces any pending one. Scheduling errors are printed and
     * swallowed.
     */
    private void scheduleNextTask(String action, long timeInterval) {
        Intent intent = new Intent(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.mContext, 0, intent, 0);
        long currentTime = System.currentTimeMillis();
        long mInterval = currentTime + timeInterval;
        try {
            LogUtils.LOGD(TAG, "action=" + action + ", triggerTime=" + KTimeUtil.milliseconds2FormatDate(mInterval));
            this.mAlarmManager.set(0, mInterval, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by a trigger with the actions of its registered tasks, and the work moves to the
     * worker thread. A task runs only if it has a trigger, meets its condition and was flagged by
     * an earlier failed condition check. The flag is cleared before executeTask, which still
     * applies the interval rule.
     */
    public void onTrigger(String triggerName, final List<String> notifyTaskActionList) {
        LogUtils.LOGD(TAG, "enter, triggerName=" + triggerName);
        if (notifyTaskActionList != null && notifyTaskActionList.size() != 0) {
            this.mThreadPool.execute(new Runnable() {
                public void run() {
                    for (String action : notifyTaskActionList) {
                        IRegularTask task;
                        BaseTimingTrigger trigger;
                        if (TextUtils.isEmpty(action)) {
                            LogUtils.LOGD(TaskScheduler.TAG, "action is empty");
                        } else {
                            task = (IRegularTask) TaskScheduler.this.mTaskMap.get(action);
                            if (task == null) {
                                LogUtils.LOGD(TaskScheduler.TAG, "cannot find task, action=" + action);
                            } else {
                                trigger = task.getTimingTrigger();
                                if (trigger == null) {
                                    LogUtils.LOGD(TaskScheduler.TAG, "task=" + task.getName() + ", trigger is null");
                                } else if (task.meetTriggerCondition()) {
                                    String taskName = task.getName();
                                    if (trigger.isNeedExecuteWhenTrigger(taskName)) {
                                        LogUtils.LOGD(TaskScheduler.TAG, "[onTrigger] task=" + taskName + ", isNeedExecuteWhenTrigger=true");
                                        trigger.setNeedExecuteWhenTrigger(taskName, false);
                                        TaskScheduler.this.executeTask(task);
                                    } else {
                                        LogUtils.LOGD(TaskScheduler.TAG, "[onTrigger] task=" + task.getName() + ", isNeedExecuteWhenTrigger=false");
                                    }
                                } else {
                                    LogUtils.LOGD(TaskScheduler.TAG, "[onTrigger] task=" + task.getName() + ", meetTriggerCondition=false");
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
