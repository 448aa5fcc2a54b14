package com.cmcm.multiaccount.upgrade.cloud;

import java.util.List;

/**
 * The cloud app recommendation file: one entry per mcc, channel range or "others".
 */
public class AppRecommendationSettings {
    private List<AppRecommendationBean> app_recommendation;

    public List<AppRecommendationBean> getApp_recommendation() {
        return app_recommendation;
    }
}
