package com.cmcm.support;

import android.content.Context;

/**
 * What the report writer needs from its host: the context, the public data sent with every
 * record, the debug switch and a data provider.
 */
public interface SupportContext {
    String getPublicData();

    Context getContext();

    Boolean isDebugMode();

    ReportSupport.DataProvider createDataProvider();
}
