/*
 * Loads the bundled cloud setting config from the app's assets once, picks the entry for this
 * install's channel and copies that entry's URLs into fields that the getters return. The
 * constructor runs the whole chain: read and parse the asset JSON, choose the config bean, then
 * fill the URLs. If any step throws, the exception is printed and the URL fields stay null.
 * Channel choice uses the born channel, replaced by a fixed symbol when AppUtils reports it
 * invalid, and falls back to the "default" entry when nothing matches.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.IoUtils;
import com.cmcm.multiaccount.upgrade.util.JsonUtil;
import com.cmcm.multiaccount.utils.AppUtils;

import java.io.InputStream;

/**
 * Appclone云控配置管理类
 *
 */
public class CloudSettingConfigManager {
    /**
     * Used in place of the born channel when AppUtils reports that channel as invalid.
     */
    private static final String CHINA_CHANNEL_SYMBOL = "200000";
    /**
     * Key of the fallback entry, used when the chosen channel has no entry of its own.
     */
    private static final String DEFULAT_CHANNEL = "default";
    
    private Context mContext;
    private CloudConfigBean mCloudConfigBean = null;
    private String cloudNotifySettingUrl = null;
    private String cloudUpgradeSettingUrl = null;
    private String videoAblumClassifyRuleUrl = null;
    private String audioAblumClassifyRuleUrl = null;
    private String cloudConfigUpdateSettingUrl = null;
    private String cloudUpgradePopupSettingUrl = null;
    private String cloudSettingVersionUrl = null;
    private String cloudPopupSettingVersionUrl = null;
    private String cloudAppRecommendationVersionUrl;
    private String cloudAppRecommendationUrl;
    private String cloudFeatureConfigUrl;

    private static CloudSettingConfigManager mInstance = null;
    private static final String LOCAL_CLOUD_SETTING_CONFIG_FILE_NAME = "local_cloud_setting_config.json";

    private CloudSettingConfig mCloudSettingConfig;
    private CloudSettingConfigManager() {
        mContext = AppUtils.getContext();
        initCloudSettingConfig();
    }

    /**
     * Order matters: mCloudSettingConfig must be parsed before getCloudSettingConfig locks and
     * reads it, and mCloudConfigBean must be set before initUrl copies from it.
     */
    private void initCloudSettingConfig() {
        InputStream inputStream = null;
        try {
            inputStream = mContext.getAssets().open(LOCAL_CLOUD_SETTING_CONFIG_FILE_NAME);

            String strLocalCloudSettingConfig = IoUtils
                    .readFully(inputStream);

            mCloudSettingConfig = JsonUtil.parseObject(
                    strLocalCloudSettingConfig, CloudSettingConfig.class);
          // Chosen once here, so the URL fields reflect the channel at construction time. Later
          // calls to getCloudSettingConfig compute a bean again but do not update these fields.
          mCloudConfigBean = getCloudSettingConfig();
          initUrl();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

     private void initUrl() {
        // Without a chosen bean, every URL field stays null and every URL getter returns null.
        if(mCloudConfigBean != null) {
            cloudNotifySettingUrl = mCloudConfigBean.getCloud_notify_setting_url();
            cloudUpgradeSettingUrl = mCloudConfigBean.getCloud_upgrade_setting_url();
            videoAblumClassifyRuleUrl = mCloudConfigBean.getVideo_ablum_classify_rule_url();
            audioAblumClassifyRuleUrl = mCloudConfigBean.getAudio_ablum_classify_rule_url();
            cloudConfigUpdateSettingUrl = mCloudConfigBean.getCloud_config_update_setting_url();
            cloudUpgradePopupSettingUrl = mCloudConfigBean.getCloud_upgrade_popup_setting_url();
            cloudSettingVersionUrl = mCloudConfigBean.getCloud_setting_version_url();
            cloudPopupSettingVersionUrl = mCloudConfigBean
                    .getCloud_popup_setting_version_url();
            cloudAppRecommendationVersionUrl = mCloudConfigBean
                    .getCloud_app_recommendation_version_url();
            cloudAppRecommendationUrl = mCloudConfigBean.getCloud_app_recommendation_url();
            cloudFeatureConfigUrl = mCloudConfigBean.getCloud_feature_config_url();
        }
     }

    public static synchronized CloudSettingConfigManager getInstance() {
        if (mInstance == null) {
            mInstance = new CloudSettingConfigManager();
        }

        return mInstance;
    }
    
    /**
     * Example: with born channel "abc" and no "abc" entry, the result is the "default" entry, and
     * null if that is missing too. On a test device, CloudSettingConfig rewrites both lookups to
     * "test", so the fallback asks for "test" as well.
     */
    public CloudConfigBean getCloudSettingConfig() {
        String channel = AppUtils.getBornChannel();
        if (AppUtils.isInvalidChannel()) {
            channel = CHINA_CHANNEL_SYMBOL;
        }
        CloudConfigBean cloudConfigBean = null;
        // Locks on the parsed config object, so lookups here and in getCloudSettingConfigByChannel
        // run one at a time against each other.
        synchronized (mCloudSettingConfig) {
            cloudConfigBean = mCloudSettingConfig.getCloudConfigBeanByChannel(channel);
            if (cloudConfigBean == null) {
                cloudConfigBean = mCloudSettingConfig.getCloudConfigBeanByChannel(DEFULAT_CHANNEL);
            }
            
        }
        return cloudConfigBean;
    }
    
    /**
     * Looks up only the given channel, with no "default" fallback, and returns null when nothing
     * matches.
     */
    public CloudConfigBean getCloudSettingConfigByChannel(String channel) {
        CloudConfigBean cloudConfigBean = null;
        synchronized (mCloudSettingConfig) {
            cloudConfigBean = mCloudSettingConfig.getCloudConfigBeanByChannel(channel);
            
        }
        return cloudConfigBean;
    }

    /**
     * Each URL getter returns a field set during construction, and none of them reads the config
     * again.
     */
    public synchronized String getCloudUpgradePopupSettingUrl() {
        return cloudUpgradePopupSettingUrl;
    }

    public synchronized String getCloudNotifySettingUrl() {
        return cloudNotifySettingUrl;
    }

    public synchronized String getCloudUpgradeSettingUrl() {
        return cloudUpgradeSettingUrl;
    }

    public synchronized String getVideoAblumClassifyRuleUrl() {
        return videoAblumClassifyRuleUrl;
    }

    public synchronized String getAudioAblumClassifyRuleUrl() {
        return audioAblumClassifyRuleUrl;
    }

    public synchronized String getCloudConfigUpdateSettingUrl() {

        return cloudConfigUpdateSettingUrl;
    }
    public synchronized String getCloudSettingVersionUrl() {
        return cloudSettingVersionUrl;
    }

    public synchronized String getCloudPopupSettingVersionUrl() {
        return cloudPopupSettingVersionUrl;
    }

    public String getCloudAppRecommendationUrl() {
        return cloudAppRecommendationUrl;
    }

    public String getCloudAppRecommendationVersionUrl() {
        return cloudAppRecommendationVersionUrl;
    }

    public String getCloudFeatureConfigUrl() {
        return cloudFeatureConfigUrl;
    }
}
