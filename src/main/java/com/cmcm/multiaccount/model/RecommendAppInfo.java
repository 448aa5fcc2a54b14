/*
 * Serializable record of one recommended app, holding its package name, label, icon and support,
 * install and enabled flags as public fields.
 */
package com.cmcm.multiaccount.model;

import java.io.Serializable;

public class RecommendAppInfo implements Serializable {
    public String pkgName;
    public String appLabel;
    public String iconPath;
    public int iconId;
    public boolean isSupported;
    public boolean isInstalled;
    public boolean isEnabled;

    /**
     * Sets four fields, so iconId stays 0 and isInstalled and isEnabled stay false until assigned
     * directly.
     */
    public RecommendAppInfo(String pkgName, String appLabel, String iconPath, boolean supported) {
        this.pkgName = pkgName;
        this.appLabel = appLabel;
        this.iconPath = iconPath;
        this.isSupported = supported;
    }
}
