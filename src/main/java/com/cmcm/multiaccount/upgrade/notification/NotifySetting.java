/*
 * Bean for the cloud notification texts, read only through getters: each field takes the JSON key
 * of its own name and holds that language's LanguageBaseBean, staying null when the key is absent.
 */
package com.cmcm.multiaccount.upgrade.notification;

/**
 * The notification texts, one entry per language.
 */
public class NotifySetting {
    private LanguageBaseBean english;
    private LanguageBaseBean spanish;
    private LanguageBaseBean korean;
    private LanguageBaseBean french;
    private LanguageBaseBean russian;
    private LanguageBaseBean japanese;
    private LanguageBaseBean danish;
    private LanguageBaseBean croatian;
    private LanguageBaseBean slovakia;
    private LanguageBaseBean turkey;
    private LanguageBaseBean vietnam;
    /**
     * The field set matches UpgradingSettings except that there is no hindi field, so a hindi key
     * in the JSON is ignored.
     */
    private LanguageBaseBean traChinese;
    private LanguageBaseBean chinese;

    public static class LanguageBaseBean {
    }

    /**
     * Getters return the parsed object as is, with no fallback to another language; a caller must
     * handle null.
     */
    public LanguageBaseBean getEnglish() {
        return english;
    }

    public LanguageBaseBean getSpanish() {
        return spanish;
    }

    public LanguageBaseBean getKorean() {
        return korean;
    }

    public LanguageBaseBean getFrench() {
        return french;
    }

    public LanguageBaseBean getRussian() {
        return russian;
    }

    public LanguageBaseBean getJapanese() {
        return japanese;
    }

    public LanguageBaseBean getDanish() {
        return danish;
    }

    public LanguageBaseBean getCroatian() {
        return croatian;
    }

    public LanguageBaseBean getSlovakia() {
        return slovakia;
    }

    public LanguageBaseBean getTurkey() {
        return turkey;
    }

    public LanguageBaseBean getVietnam() {
        return vietnam;
    }

    public LanguageBaseBean getTraChinese() {
        return traChinese;
    }

    public LanguageBaseBean getChinese() {
        return chinese;
    }
}
