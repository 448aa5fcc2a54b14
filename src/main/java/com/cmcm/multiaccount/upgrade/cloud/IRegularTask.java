package com.cmcm.multiaccount.upgrade.cloud;

/**
 * A job that TaskScheduler runs on an alarm for its action, at most once per interval.
 */
public interface IRegularTask {
    String getName();

    /** The broadcast action of the task's alarm. */
    String getAction();

    Runnable getJob();

    long getDelayForFirstTime();

    long getInterval();

    /** The preference key that holds the time of the last run. */
    String getLastCheckTimeKey();

    boolean meetTriggerCondition();

    void setTimingTrigger(BaseTimingTrigger trigger);

    BaseTimingTrigger getTimingTrigger();
}
