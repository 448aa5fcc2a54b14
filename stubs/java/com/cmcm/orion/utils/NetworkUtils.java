package com.cmcm.orion.utils;

import android.webkit.MimeTypeMap;

/** Stands in for the ad SDK's URL helper (not in the tree). */
public class NetworkUtils {
    /** The file extension of a URL, e.g. "gif" for http://a/b.gif?x=1. */
    public static String getFileType(String url) {
        return MimeTypeMap.getFileExtensionFromUrl(url);
    }
}
