/*
 * Levels checked by ActiveReporter: NONE stops table and service reports, and ALL also allows
 * events.
 */
package com.cmcm.common.statistics;

public enum ReportLevel {
    NONE(0), ACTIVE(1), ALL(2);
    private int intValue;
    ReportLevel(int v) {
        this.intValue = v;
    }
}
