package com.cmcm.orion.picks.impl;

import android.content.Context;

import com.cmcm.orion.adsdk.AdReporter;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.impl.cache.FrameUrlBuilder;
import com.cmcm.orion.picks.internal.loader.AdInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the ad SDK's video ad model (not in the tree; the SDK parses it from the ad
 * server's VAST answer): one media file with its size, a cover, a click-through and some text, read
 * from the JSON object the ad was delivered in.
 */
public class AdData {

    private final AdInfo adInfo;
    private final JSONObject json;

    public AdData(AdInfo adInfo, JSONObject json) {
        this.adInfo = adInfo;
        this.json = json;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    /** The media file and its size, or null when the ad gives no size. */
    public AdSize getAdSize(Context context) {
        if (json.optInt("width") <= 0 || json.optInt("height") <= 0) {
            return null;
        }
        return new AdSize(json.optInt("width"), json.optInt("height"), getVideoUrl(context),
                json.optBoolean("full_screen"));
    }

    public String getVideoUrl(Context context) {
        return json.optString("video_url");
    }

    public String getCoverUrl(Context context) {
        return json.optString("cover_url");
    }

    /** In ms. */
    public long getDuration() {
        return json.optLong("duration");
    }

    public String getClickUrl() {
        return json.optString("click_url");
    }

    public String getButtonText() {
        return json.optString("button_text");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public List<AdImageInfo> getImages() {
        List<AdImageInfo> images = new ArrayList<AdImageInfo>();
        JSONArray array = json.optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject image = array.optJSONObject(i);
            List<String> urls = new ArrayList<String>();
            JSONArray urlArray = image.optJSONArray("urls");
            for (int j = 0; urlArray != null && j < urlArray.length(); j++) {
                urls.add(urlArray.optString(j));
            }
            images.add(new AdImageInfo(image.optInt("width"), image.optInt("height"), urls));
        }
        return images;
    }

    public boolean isXmlCached() {
        return json.optBoolean("xml_cached");
    }

    public boolean isVideoCached() {
        return new File(FrameUrlBuilder.build(getVideoUrl(null))).exists();
    }

    /** Reports the impression (kept in memory; there is no ad server). */
    public void markShown() {
        AdReporter.report(Const.Event.IMPRESSION, adInfo == null ? "" : adInfo.getAdId(), "vav", 0L,
                null, null);
    }

    public static class AdSize {
        private final int width;
        private final int height;
        private final String url;
        private final boolean fullScreenEnabled;

        AdSize(int width, int height, String url, boolean fullScreenEnabled) {
            this.width = width;
            this.height = height;
            this.url = url;
            this.fullScreenEnabled = fullScreenEnabled;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }

        public boolean isFullScreenEnabled() {
            return fullScreenEnabled;
        }
    }

    public static class AdImageInfo {
        private final int width;
        private final int height;
        private final List<String> urls;

        AdImageInfo(int width, int height, List<String> urls) {
            this.width = width;
            this.height = height;
            this.urls = urls;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public List<String> getUrls() {
            return urls;
        }
    }
}
