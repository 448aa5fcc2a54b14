/*
 * Static facade over a single ActiveReporter. init creates and starts it once, and later calls
 * only log a warning. Every other method does nothing until init has run.
 */
package com.cmcm.common.statistics;

import android.util.Log;

import java.util.HashMap;

/**
 * 支持类库的后台处理代理类
 */

public class ReportAgent {
    private static ActiveReporter agent = null;

    public static synchronized void init(StatisticsCallback env) {
        if (agent != null) {
            Log.w("ChargeLockReport", "CMAgent has initialized!");
            return;
        }

        agent = new ActiveReporter(env);
        agent.start();
    }

    /**
     * agent is not cleared, so a later init still returns early and does not restart reporting.
     */
    public static void stop() {
        if (null != agent) {
            agent.stop();
        }
    }

    public static void reportEvent(String eventId, HashMap<String, String> data) {
        if (null != agent) {
            agent.reportEvent(eventId, data);
        }
    }

    public static void scheduleTableReport(String tableName) {
        if (null != agent) {
            agent.scheduleTableReport(tableName);
        }
    }
    
    public static void triggerServiceReport() {
        if (null != agent) {
            agent.triggerServiceReport();
        }
    }
}
