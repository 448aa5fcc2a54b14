/*
 * Maps the recommendation version JSON, whose single cloud_app_recommendation object carries an
 * MD5 string that serves as the version marker.
 */
package com.cmcm.multiaccount.upgrade.cloud;

/**
 * Appclone软件推荐版本json结构体
 *
 */
public class AppRecommendationVersionBean {
    private VersionItemBean cloud_app_recommendation;

    public VersionItemBean getCloud_app_recommendation() {
        return cloud_app_recommendation;
    }

    public void setCloud_app_recommendation(VersionItemBean cloud_app_recommendation) {
        this.cloud_app_recommendation = cloud_app_recommendation;
    }

    public String getUpgradeSettingVersion() {
        // Returns null when the nested object is absent, and the version check treats that as no
        // change.
        return cloud_app_recommendation!=null?cloud_app_recommendation.getMD5():null;
    }

    public class VersionItemBean {
        private String MD5;

        public void setMD5(String MD5) {
            this.MD5 = MD5;
        }

        public String getMD5() {
            return MD5;
        }
    }
}
