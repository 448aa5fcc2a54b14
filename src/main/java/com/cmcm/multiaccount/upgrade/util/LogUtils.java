package com.cmcm.multiaccount.upgrade.util;

import com.cmcm.multiaccount.utils.LogUtils2;

/**
 * The upgrade package's log calls; they go to LogUtils2, so they are silent unless its debug
 * switch is on.
 */
public class LogUtils {

    public static void LOGD(String tag, String msg) {
        LogUtils2.debug(tag, msg);
    }

    public static void LOGW(String tag, String msg) {
        LogUtils2.warning(tag, msg);
    }

    public static void LOGE(String tag, String msg) {
        LogUtils2.error(tag, msg);
    }
}
