/*
 * Holds the set of cloud endpoint URLs for one channel, read only through getters since nothing
 * here writes the fields. When filled the way JsonUtil's Gson does it, each field takes the JSON
 * key of the same name, so renaming a field silently drops its value.
 */
package com.cmcm.multiaccount.upgrade.cloud;

/**
 * One entry of the asset local_cloud_setting_config.json: the cloud URLs for one channel.
 */
public class CloudConfigBean {
    /**
     * Null when the JSON entry has no channel key, as with every field here.
     */
    private String channel;
    private String cloud_notify_setting_url;
    private String cloud_upgrade_setting_url;
    private String cloud_config_update_setting_url;
    private String cloud_upgrade_popup_setting_url;
    private String cloud_setting_version_url;
    private String cloud_popup_setting_version_url;
    private String cloud_app_recommendation_version_url;
    private String cloud_app_recommendation_url;
    private String cloud_feature_config_url;
    private String video_ablum_classify_rule_url;
    private String audio_ablum_classify_rule_url;

    public String getChannel() {
        return channel;
    }

    /**
     * Every getter returns the raw string as parsed, with no default, so a caller must handle null
     * for an entry that omits its key.
     */
    public String getCloud_notify_setting_url() {
        return cloud_notify_setting_url;
    }

    public String getCloud_upgrade_setting_url() {
        return cloud_upgrade_setting_url;
    }

    public String getCloud_config_update_setting_url() {
        return cloud_config_update_setting_url;
    }

    public String getCloud_upgrade_popup_setting_url() {
        return cloud_upgrade_popup_setting_url;
    }

    public String getCloud_setting_version_url() {
        return cloud_setting_version_url;
    }

    public String getCloud_popup_setting_version_url() {
        return cloud_popup_setting_version_url;
    }

    public String getCloud_app_recommendation_version_url() {
        return cloud_app_recommendation_version_url;
    }

    public String getCloud_app_recommendation_url() {
        return cloud_app_recommendation_url;
    }

    public String getCloud_feature_config_url() {
        return cloud_feature_config_url;
    }

    public String getVideo_ablum_classify_rule_url() {
        return video_ablum_classify_rule_url;
    }

    public String getAudio_ablum_classify_rule_url() {
        return audio_ablum_classify_rule_url;
    }
}
