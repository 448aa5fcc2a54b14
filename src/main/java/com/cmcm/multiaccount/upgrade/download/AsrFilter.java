package com.cmcm.multiaccount.upgrade.download;

import java.util.Locale;

/**
 * Tells a page that a carrier or a portal sent in place of the file (HTML or WAP markup) from the
 * file itself.
 */
public class AsrFilter {

    public boolean isAsrResponse(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.toLowerCase(Locale.ENGLISH);
        return type.contains("html") || type.contains("wml");
    }
}
