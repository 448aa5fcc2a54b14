package com.cmcm.orion.picks.impl.cache;

import android.text.TextUtils;

import com.cmcm.orion.adsdk.AdReporter;

import java.io.File;
import java.util.UUID;

/**
 * Stands in for the ad SDK's media cache (not in the tree; its downloader, which fills the cache,
 * is missing too): maps an ad's image or video URL to the local file the cache keeps for it,
 * under the app's cache folder.
 */
public class FrameUrlBuilder {
    public static String build(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        File dir = new File(AdReporter.getContext().getCacheDir(), "orion");
        return new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString()).getPath();
    }
}
