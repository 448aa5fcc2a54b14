/*
 * Handles the install-referrer broadcast: the first broadcast seen in a process sets a static
 * flag, and if that broadcast has the INSTALL_REFERRER action and a "referrer" extra, a background
 * thread URL-decodes it, pulls out utm_source and stores it in AppPrefs. extractParam and
 * parseLongOrDefault do the string parsing for that thread. The stored value is written only while
 * none has been saved yet.
 */
package com.cmcm.multiaccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcm.multiaccount.utils.AppPrefs;
import com.cmcm.multiaccount.utils.LogConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    public static final String logTag = LogConfig.makeLogTag(CampaignTrackingReceiver.class);
    /**
     * Static, so it lasts for the life of the process; it is set before the action check, so any
     * first broadcast, even one with another action, blocks all later ones until the process
     * restarts.
     */
    private static boolean handled = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!handled) {
            handled = true;

            String campaign = intent.getStringExtra("referrer");
            LogConfig.log(logTag, "campaign = " + campaign);
            if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())
                    && (campaign != null) && (context != null)) {
                new ReferrerDecodeThread(campaign).start();
            }
        }
    }

    private class ReferrerDecodeThread extends Thread {
        private String campaign = null;

        public ReferrerDecodeThread(String campaign) {
            this.campaign = campaign;
        }

        @Override
        public void run() {
            String campaignDecode = null;
            try {
                // Decoding uses GBK; a malformed escape throws IllegalArgumentException and leaves
                // campaignDecode null, so nothing is stored.
                campaignDecode = URLDecoder.decode(campaign, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            long utmSource = AppPrefs.getUtmSource();
            // Runs only while no utm_source has been saved (stored value 0). A referrer without a
            // usable nonzero number stores 100000 instead, which blocks later writes. For example,
            // "utm_source=123&utm_medium=x" saves 123, and "utm_source=abc" saves 100000.
            if (utmSource == 0 && !TextUtils.isEmpty(campaignDecode)) {
                long utmSourceNew = parseLongOrDefault(extractParam(campaignDecode, "utm_source"), 0);
                LogConfig.log(logTag, "utmSourceNew = " + utmSourceNew);
                if (utmSourceNew != 0) {
                    // 保存utm_source
                    AppPrefs.setUtmSource(utmSourceNew);
                } else {
                    AppPrefs.setUtmSource(100000L);
                }
            }
        }
    }

    /**
     * Returns the part of the string that follows the key and one separator character, up to the
     * next '&amp;' or the end of the string.
     * 
     * @param pm query string
     * @param key param key
     * @return the value after the key, or "" if not found
     */
    public String extractParam(String pm, String key) {
        String ppt = "";
        if (pm != null && key != null) {
            // Matches the first occurrence of key anywhere in pm and skips one character after it,
            // normally '='. For example, pm "utm_source=55&x=1" with key "utm_source" gives i=0,
            // j=11 and k=13, so the result is "55".
            int i = pm.indexOf(key);
            int j = i + 1 + key.length();
            if (i != -1 && j < pm.length()) {
                int k = pm.indexOf('&', j);
                ppt = pm.substring(j, k == -1 ? pm.length() : k);
            }
        }
        return ppt;
    }

    /**
     * Returns lDef when str is null or not a valid signed decimal long, such as "", "12a" or a
     * value outside the long range.
     */
    public static long parseLongOrDefault(final String str, final long lDef) {
        long lRet;
        try {
            lRet = Long.parseLong(str);
        } catch (NumberFormatException e) {
            lRet = lDef;
        }
        return lRet;
    }
}
