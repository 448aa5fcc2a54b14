package com.cmcm.common.statistics;

import android.content.Context;

/**
 * What ReportAgent needs from its host (InfocService). The level defaults to ALL, since only ALL
 * lets reportEvent send.
 */
public abstract class StatisticsCallback {
    public abstract Context getContext();

    public abstract String getPublicData();

    public abstract boolean isDebug();

    public ReportLevel getReportLevel() {
        return ReportLevel.ALL;
    }
}
