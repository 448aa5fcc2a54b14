/*
 * Builds one query string of device and app fields in a fixed order (Android id, born channel,
 * product id, version code, language, API level, brand, model), reading every value afresh on each
 * call.
 */
package com.cmcm.support.util;

import android.content.Context;
import android.net.Uri;

import com.cmcm.common.statistics.DeviceInfo;
import com.cmcm.support.ReportControl;
import com.cmcm.multiaccount.utils.AppUtils;

/**
 * The device and app fields of the statistics public data, as a query string for requests.
 */
public class UrlParams {

    public static String getQueryString() {
        Context context = AppUtils.getContext();
        StringBuilder params = new StringBuilder();
        params.append("aid=").append(DeviceInfo.getAndroidId(context));
        params.append("&pid=").append(AppUtils.getBornChannel());
        // A new ReportControl is built just to read the product id, which does not depend on the
        // context.
        params.append("&prodid=").append(new ReportControl(context).getProductId());
        params.append("&ver=").append(DeviceInfo.getVersionCode(context));
        params.append("&cl=").append(DeviceInfo.getLanguage(context));
        params.append("&apilevel=").append(DeviceInfo.getSdkVersion());
        // Only the brand is URI-encoded; every other value is appended as returned.
        params.append("&brand=").append(Uri.encode(DeviceInfo.getBrand()));
        params.append("&model=").append(DeviceInfo.getModel());
        return params.toString();
    }
}
