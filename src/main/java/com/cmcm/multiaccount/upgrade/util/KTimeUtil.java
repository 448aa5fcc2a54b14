/*
 * Formats epoch milliseconds as a log timestamp.
 */
package com.cmcm.multiaccount.upgrade.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class KTimeUtil {

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss", for logs.
     */
    public static String milliseconds2FormatDate(long milliseconds) {
        // A new formatter per call, since SimpleDateFormat instances must not be shared across
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(milliseconds));
    }
}
