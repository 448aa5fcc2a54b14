package com.cmcm.multiaccount.utils;

/**
 * Crash bookkeeping for the crash handler, kept in AppPrefs.
 */
public class CrashRecord {

    /**
     * A crash within this many ms counts as recent (the same three days as a new install).
     */
    private static final long RECENT_INTERVAL = 3 * 24 * 60 * 60 * 1000L;

    public static long getLastReportTime() {
        return AppPrefs.loadLong("key_crash_last_report_time", 0L);
    }

    public static void setLastReportTime(long time) {
        AppPrefs.saveLong("key_crash_last_report_time", time);
    }

    public static long getLastCrashTime() {
        return AppPrefs.loadLong("key_crash_last_crash_time", 0L);
    }

    public static void setLastCrashTime(long time) {
        AppPrefs.saveLong("key_crash_last_crash_time", time);
    }

    public static int getCrashCount() {
        return AppPrefs.loadInt("key_crash_count", 0);
    }

    public static void setCrashCount(int count) {
        AppPrefs.saveInt("key_crash_count", count);
    }

    public static long getCrashCountStartTime() {
        return AppPrefs.loadLong("key_crash_count_start_time", 0L);
    }

    public static void setCrashCountStartTime(long time) {
        AppPrefs.saveLong("key_crash_count_start_time", time);
    }

    /**
     * The last crash time if it lies within the recent interval, else 0 (no recent crash).
     */
    public static long getRecentCrashTime() {
        long crashTime = getLastCrashTime();
        if (crashTime != 0 && System.currentTimeMillis() - crashTime <= RECENT_INTERVAL) {
            return crashTime;
        }
        return 0;
    }
}
