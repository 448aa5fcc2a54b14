/*
 * Empty ReportSupport.DataProvider implementation that declares no members of its own.
 */
package com.cmcm.common.statistics;

import com.cmcm.support.ReportSupport;

class StatisticsDataProvider implements ReportSupport.DataProvider {
}
