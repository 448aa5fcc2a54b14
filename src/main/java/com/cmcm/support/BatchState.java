package com.cmcm.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the start time of the last batch in preferences, so the interval holds across restarts.
 */
public class BatchState {
    private SharedPreferences prefs;

    public BatchState(Context context) {
        prefs = context.getSharedPreferences("report_batch_state", Context.MODE_PRIVATE);
    }

    public long getLastBatchTime() {
        return prefs.getLong("last_batch_time", 0);
    }

    public void setLastBatchTime(long time) {
        prefs.edit().putLong("last_batch_time", time).commit();
    }
}
