package com.cmcm.multiaccount.upgrade.cloud;

/**
 * The upgrade popup's three lines of news in one language ("en", "cn", "tw" or an ISO code).
 */
public class NewVersionExplainBean {
    private String language;
    private String exampleA;
    private String exampleB;
    private String exampleC;

    public String getLanguage() {
        return language;
    }

    public String getExampleA() {
        return exampleA;
    }

    public String getExampleB() {
        return exampleB;
    }

    public String getExampleC() {
        return exampleC;
    }
}
