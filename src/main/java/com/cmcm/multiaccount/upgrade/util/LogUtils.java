package com.cmcm.multiaccount.upgrade.util;

/**
 * The upgrade package's log calls; they go to com.cmcm.multiaccount.utils.LogUtils, so they are
 * silent unless its debug switch is on.
 */
public class LogUtils {

    public static void LOGD(String tag, String msg) {
        com.cmcm.multiaccount.utils.LogUtils.debug(tag, msg);
    }

    public static void LOGW(String tag, String msg) {
        com.cmcm.multiaccount.utils.LogUtils.warning(tag, msg);
    }

    public static void LOGE(String tag, String msg) {
        com.cmcm.multiaccount.utils.LogUtils.error(tag, msg);
    }
}
