/*
 * Picks the localized text bean that matches the device's current locale for three kinds of
 * upgrade content: notification messages, upgrade settings and the new-version explanation list.
 * Each method reads the language and country from the app context's configuration and walks a
 * fixed set of language codes. Languages with no match fall back to English, but the three methods
 * differ in how they handle Chinese regions and missing entries. The notification source is read
 * once when the singleton is built, while the upgrade and popup settings are fetched again from
 * their parsers on every call.
 */
package com.cmcm.multiaccount.upgrade.notification;

import android.content.Context;
import android.content.res.Configuration;

import com.cmcm.multiaccount.upgrade.cloud.NewVersionExplainBean;
import com.cmcm.multiaccount.upgrade.cloud.PopupUpgradeSettings;
import com.cmcm.multiaccount.upgrade.cloud.UpgradeJsonParser;
import com.cmcm.multiaccount.upgrade.cloud.UpgradePopupJsonParser;
import com.cmcm.multiaccount.upgrade.cloud.UpgradingSettings;
import com.cmcm.multiaccount.utils.AppUtils;

import java.util.List;
import java.util.Locale;

/**
 * 支持多国语言
 */

public class MultilingualProcessor {

    /**
     * Built eagerly when the class loads, so the field initializers below run once at that point
     * against the other singletons.
     */
    private static MultilingualProcessor multilingualProcessor = new MultilingualProcessor();
    private Context mContext = AppUtils.getContext();
    /**
     * Never reassigned after construction, so whichever setting NotifySettingReader returned at
     * that moment, cloud or bundled default, is used for every later call.
     */
    private NotifySetting mNotifySetting = NotifySettingReader
            .getInstance()
            .getNotifySetting();
    /**
     * Only the starting value; getUpgradeLanguageBeanBySystemLocale replaces it with a fresh read
     * on each call, and getNewVersionExplainBeanBySystemLocale treats the popup field below the
     * same way.
     */
    private UpgradingSettings mUpgradingSetting = UpgradeJsonParser
            .getInstance()
            .getUpgradingSettings();
    private PopupUpgradeSettings mPopupUpgradeSetting = UpgradePopupJsonParser
            .getInstance()
            .getUpgradPopupSettings();

    public static MultilingualProcessor getInstance() {
        if (multilingualProcessor == null) {
            multilingualProcessor = new MultilingualProcessor();
        }
        return multilingualProcessor;
    }

    private MultilingualProcessor() {
    }

    /**
     * Maps the language code to one getter on the notification setting, e.g. es_MX returns
     * getSpanish() and de_DE falls to the English branch. Returns null when the setting is null,
     * when the chosen getter yields null, or for Chinese outside the two listed regions; no
     * English fallback is applied to a null result here.
     */
    public NotifySetting.LanguageBaseBean getMsgBeanBySystemLanguage() {
        Configuration config = mContext.getResources().getConfiguration();
        Locale locale = config.locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language != null && mNotifySetting != null && country != null) {
            if (language.equals(Locale.ENGLISH.getLanguage())) {
                return mNotifySetting.getEnglish();
            } else if (language.equals("es")) {
                return mNotifySetting.getSpanish();
            } else if (language.equals("ko")) {
                return mNotifySetting.getKorean();
            } else if (language.equals("fr")) {
                return mNotifySetting.getFrench();
            } else if (language.equals("ru")) {
                return mNotifySetting.getRussian();
            } else if (language.equals("ja")) {
                return mNotifySetting.getJapanese();
            } else if (language.equals("da")) {
                return mNotifySetting.getDanish();
            } else if (language.equals("hr")) {
                return mNotifySetting.getCroatian();
            } else if (language.equals("sk")) {
                return mNotifySetting.getSlovakia();
            } else if (language.equals("tr")) {
                return mNotifySetting.getTurkey();
            } else if (language.equals("vi")) {
                return mNotifySetting.getVietnam();
            } else if (language.equals("zh")) {
                // Only TW and CN are mapped; zh_HK or zh_SG leaves this branch without returning
                // and reaches the final return null.
                if ("TW".equals(country)) {
                    return mNotifySetting.getTraChinese();
                } else if ("CN".equals(country)) {
                    return mNotifySetting.getChinese();
                }
            } else {
                return mNotifySetting.getEnglish();
            }
        }
        return null;
    }

    public UpgradingSettings.UpgradeLanguageBaseBean getUpgradeLanguageBeanBySystemLocale() {
        // Re-read so that settings parsed after this singleton was created are used.
        mUpgradingSetting = UpgradeJsonParser.getInstance().getUpgradingSettings();
        Configuration config = mContext.getResources().getConfiguration();
        Locale locale = config.locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();

        UpgradingSettings.UpgradeLanguageBaseBean languageBaseBean = null;

        if (language != null && mUpgradingSetting != null && country != null) {
            if (language.equals(Locale.ENGLISH.getLanguage())) {
                languageBaseBean = mUpgradingSetting.getEnglish();
            } else if (language.equals("es")) {
                languageBaseBean = mUpgradingSetting.getSpanish();
            } else if (language.equals("ko")) {
                languageBaseBean = mUpgradingSetting.getKorean();
            } else if (language.equals("fr")) {
                languageBaseBean = mUpgradingSetting.getFrench();
            } else if (language.equals("ru")) {
                languageBaseBean = mUpgradingSetting.getRussian();
            } else if (language.equals("ja")) {
                languageBaseBean = mUpgradingSetting.getJapanese();
            } else if (language.equals("da")) {
                languageBaseBean = mUpgradingSetting.getDanish();
            } else if (language.equals("hr")) {
                languageBaseBean = mUpgradingSetting.getCroatian();
            } else if (language.equals("sk")) {
                languageBaseBean = mUpgradingSetting.getSlovakia();
            } else if (language.equals("tr")) {
                languageBaseBean = mUpgradingSetting.getTurkey();
            } else if (language.equals("vi")) {
                languageBaseBean = mUpgradingSetting.getVietnam();
            } else if (language.equals("hi")) {
                languageBaseBean = mUpgradingSetting.getHindi();
            } else if (language.equals("zh")) {
                // Hong Kong shares the traditional Chinese text here, unlike the notification
                // lookup above.
                if ("TW".equals(country)
                        || "HK".equals(country)) {
                    languageBaseBean = mUpgradingSetting.getTraChinese();
                } else if ("CN".equals(country)) {
                    languageBaseBean = mUpgradingSetting.getChinese();
                }
            } else {
                languageBaseBean = mUpgradingSetting.getEnglish();
            }

            // 如果没有对应的语言版本，则默认选中英文
            if (languageBaseBean == null) {
                languageBaseBean = mUpgradingSetting.getEnglish();
            }
        }

        return languageBaseBean;
    }

    /**
     * Chooses the entry of the popup setting's explanation list whose language field equals a code
     * derived from the locale, falling back to the entry tagged en. Returns null when the popup
     * setting is null or when neither entry is found.
     */
    public NewVersionExplainBean getNewVersionExplainBeanBySystemLocale() {
        mPopupUpgradeSetting = UpgradePopupJsonParser.getInstance().getUpgradPopupSettings();
        Configuration config = mContext.getResources().getConfiguration();
        Locale locale = config.locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();

        // Chinese is keyed by region rather than by zh: zh_TW and zh_HK become tw, and any other
        // zh locale, such as zh_CN or zh_SG, becomes cn. Other languages keep their two-letter
        // code.
        if (language.equals("zh")) {
            if ("TW".equals(country)
                    || "HK".equals(country)) {
                language = "tw";
            }else{
                language = "cn";
            }
        }

        NewVersionExplainBean languageBaseBean = null;

        if (language != null && mPopupUpgradeSetting != null && country != null) {
            List<NewVersionExplainBean> list = mPopupUpgradeSetting.getNewVersionExplain();
            NewVersionExplainBean defaultBean = null;
            if (list != null) {
                // The first exact match ends the loop; until then any entry tagged en is
                // remembered, with the last one winning. For locale fr and list [en, fr] the loop
                // stops on fr; for de with the same list nothing matches and the en entry is
                // returned.
                for (NewVersionExplainBean bean : list) {
                    if(bean.getLanguage().equals("en")){
                        defaultBean=bean;
                    }
                    if (language.equals(bean.getLanguage())) {
                        languageBaseBean=bean;
                        break;
                    }
                }
            }
            // 如果没有对应的语言版本，则默认选中英文
            if (languageBaseBean == null) {
                languageBaseBean = defaultBean;
            }
        }

        return languageBaseBean;
    }
}
