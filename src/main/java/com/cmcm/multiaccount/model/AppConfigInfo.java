/*
 * Holds one app's configuration, read from a JSON object or built from a package name, avatar
 * state and icon path.
 */
package com.cmcm.multiaccount.model;

import java.io.Serializable;

import org.json.JSONObject;

public class AppConfigInfo implements Serializable {
    public String pkgName;
    public String appLabel;
    public String iconPath;
    public String rectIconPath;
    public String bgColor;
    public boolean supported;
    public int avatarState;

    public AppConfigInfo(JSONObject jobj) {
        // A null object leaves every field at its default: null strings, unsupported and
        // avatarState 0; missing string keys give "" rather than null.
        if (jobj == null) {
            return;
        }

        pkgName = jobj.optString("pkgName");
        appLabel = jobj.optString("appLabel");
        iconPath = jobj.optString("iconPath");
        rectIconPath = jobj.optString("rectIconPath");
        bgColor = jobj.optString("bgColor");
        supported = jobj.optBoolean("supported", false);
        avatarState = jobj.optInt("avatarState", 0);
    }

    public AppConfigInfo(String pkgName, int avatarState, String iconPath) {
        this.pkgName = pkgName;
        this.avatarState = avatarState;
        this.iconPath = iconPath;
    }
}
