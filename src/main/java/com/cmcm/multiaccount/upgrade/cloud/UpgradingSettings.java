/*
 * Bean for the cloud upgrade setting, read only through getters: apkUrl and versionTooOld decide
 * what to fetch and for whom, and each language field holds that language's notice.
 */
package com.cmcm.multiaccount.upgrade.cloud;

/**
 * The cloud upgrade setting: the new APK and, per language, the upgrade notice.
 */
public class UpgradingSettings {
    private String apkUrl;
    /** Installed versions up to this one are too old and get the new APK. */
    private long versionTooOld;
    /**
     * Each language field takes the JSON key of its own name and stays null when that key is
     * absent, so a caller picking a notice by locale must check for null and fall back.
     */
    private UpgradeLanguageBaseBean english;
    private UpgradeLanguageBaseBean spanish;
    private UpgradeLanguageBaseBean korean;
    private UpgradeLanguageBaseBean french;
    private UpgradeLanguageBaseBean russian;
    private UpgradeLanguageBaseBean japanese;
    private UpgradeLanguageBaseBean danish;
    private UpgradeLanguageBaseBean croatian;
    private UpgradeLanguageBaseBean slovakia;
    private UpgradeLanguageBaseBean turkey;
    private UpgradeLanguageBaseBean vietnam;
    private UpgradeLanguageBaseBean hindi;
    private UpgradeLanguageBaseBean traChinese;
    private UpgradeLanguageBaseBean chinese;

    /**
     * Shared type of all fourteen language fields.
     */
    public static class UpgradeLanguageBaseBean {
    }

    /**
     * Null when the JSON has no apkUrl key.
     */
    public String getApkUrl() {
        return apkUrl;
    }

    /**
     * An absent key leaves the primitive at 0 rather than null.
     */
    public long getVersionTooOld() {
        return versionTooOld;
    }

    public UpgradeLanguageBaseBean getEnglish() {
        return english;
    }

    public UpgradeLanguageBaseBean getSpanish() {
        return spanish;
    }

    public UpgradeLanguageBaseBean getKorean() {
        return korean;
    }

    public UpgradeLanguageBaseBean getFrench() {
        return french;
    }

    public UpgradeLanguageBaseBean getRussian() {
        return russian;
    }

    public UpgradeLanguageBaseBean getJapanese() {
        return japanese;
    }

    public UpgradeLanguageBaseBean getDanish() {
        return danish;
    }

    public UpgradeLanguageBaseBean getCroatian() {
        return croatian;
    }

    public UpgradeLanguageBaseBean getSlovakia() {
        return slovakia;
    }

    public UpgradeLanguageBaseBean getTurkey() {
        return turkey;
    }

    public UpgradeLanguageBaseBean getVietnam() {
        return vietnam;
    }

    public UpgradeLanguageBaseBean getHindi() {
        return hindi;
    }

    public UpgradeLanguageBaseBean getTraChinese() {
        return traChinese;
    }

    public UpgradeLanguageBaseBean getChinese() {
        return chinese;
    }
}
