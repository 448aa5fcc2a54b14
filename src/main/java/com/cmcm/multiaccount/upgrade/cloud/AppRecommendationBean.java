/*
 * Holds one app recommendation entry as read from JSON: a name, an mcc number, two lists of
 * package strings and a channel range given as two longs. Getters return the stored references and
 * setters store the given ones.
 */
package com.cmcm.multiaccount.upgrade.cloud;

import java.util.List;

/**
 * Appclone软件推荐json结构体
 *
 */
public class AppRecommendationBean {

    private String name;
    private int mcc;
    /**
     * The getter hands out this very list and the setter keeps the list it is given, so a caller
     * that edits a returned list changes the bean's contents.
     */
    private List<String> Recommend_apps;
    private List<String> top_apps;
    private long channelFrom;
    private long channelTo;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public int getMcc() {
        return mcc;
    }
    public void setMcc(int mcc) {
        this.mcc = mcc;
    }
    public List<String> getRecommend_apps() {
        return Recommend_apps;
    }
    public void setRecommend_apps(List<String> recommend_apps) {
        this.Recommend_apps = recommend_apps;
    }
    public List<String> getTop_apps() {
        return top_apps;
    }
    public void setTop_apps(List<String> top_apps) {
        this.top_apps = top_apps;
    }

    public long getChannelFrom() {
        return channelFrom;
    }

    public void setChannelFrom(long channelFrom) {
        this.channelFrom = channelFrom;
    }

    public long getChannelTo() {
        return channelTo;
    }

    public void setChannelTo(long channelTo) {
        this.channelTo = channelTo;
    }
}
