package com.cmcm.support;

public class ReportSupport {
    /**
     * Supplied by the host through SupportContext.createDataProvider.
     */
    public interface DataProvider {
    }
}
