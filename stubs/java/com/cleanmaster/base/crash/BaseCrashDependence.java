/*
 * Abstract settings and counter accessors that CrashHandler reads and updates while it records a
 * crash; the class holds no state or code of its own.
 */
package com.cleanmaster.base.crash;

import android.content.Context;

/**
 * Stand-in for the crash library's settings interface that the app implements (the library is the
 * maker's and not available): CrashHandler asks it what to record and keeps its counters there.
 */
public abstract class BaseCrashDependence {

    public abstract boolean isDebugBuild();

    public abstract boolean isInternalBuild();

    public abstract Context getContext();

    public abstract int getVersionCode();

    public abstract int getVersionCode(Context context);

    public abstract long getLastReportTime();

    public abstract String getChannel();

    public abstract String getVersionName();

    public abstract String getProductId();

    public abstract String getAppPackageName();

    public abstract boolean isReportEnabled();

    public abstract String getDumpDirectory();

    public abstract String getCrashLogPrefix();

    public abstract String getCrashTag();

    public abstract void setLastReportTime(long now_time);

    public abstract void onFinishReport();

    public abstract void onExitProcess();

    public abstract void onCrashHandled();

    public abstract long getLastCrashTime();

    public abstract void setLastCrashTime(long now_time);

    public abstract boolean isReportAllowed(Context context);

    public abstract int getCrashCount();

    public abstract long getCrashCountStartTime();

    public abstract void setCrashCount(int count);

    public abstract void setCrashCountStartTime(long now_time);

    public abstract int getExtraFlag();

    public abstract boolean uploadDump(Context context, String mDumpPath, String mDumpKey);

    public abstract String getExtraInfo();

    public abstract int getExtraCode();

    public abstract String getExtraData();
}
