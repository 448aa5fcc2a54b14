package com.cmcm.orion.picks.internal.loader;

import org.json.JSONObject;

/**
 * Stands in for the ad SDK's ad record (not in the tree; its loader and ad server are missing):
 * it reads the ad's fields from the JSON object the ad was delivered in.
 */
public class AdInfo {

    private final JSONObject json;

    public AdInfo(JSONObject json) {
        this.json = json;
    }

    public String getAdId() {
        return json.optString("ad_id");
    }

    /** 50004 a web ad, 50007 an app download ad. */
    public int getType() {
        return json.optInt("type");
    }

    public String getImageUrl() {
        return json.optString("image_url");
    }

    public String getWebUrl() {
        return json.optString("web_url");
    }

    public String getDetailUrl() {
        return json.optString("detail_url");
    }

    public String getClickUrl() {
        return json.optString("click_url");
    }

    public String getLandingPageUrl() {
        return json.optString("landing_page_url");
    }
}
