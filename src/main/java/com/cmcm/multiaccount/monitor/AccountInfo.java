/*
 * Value describing one account: owning app, account type, account name and a rank, set only
 * through the constructor since there are no setters. AccountMonitor builds these from system
 * accounts and finds logins and logouts with list contains, which relies on equals comparing all
 * four fields.
 */
package com.cmcm.multiaccount.monitor;

import java.io.Serializable;

public class AccountInfo implements Serializable {

    private String mAppName;

    private String mType;

    private String mName;

    private int mRank;

    public AccountInfo() {

    }

    public AccountInfo(String app, String type, String name, int rank) {
        this.mAppName = app;
        this.mType = type;
        this.mName = name;
        this.mRank = rank;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public int getRank() {
        return mRank;
    }

    @Override
    public boolean equals(Object o) {
        // Returns false whenever any own string field or o is null, so an instance made with the
        // no-argument constructor equals nothing, not even itself; rank takes part, so the same
        // name and type with different ranks are distinct.
        if (mAppName == null || mType == null || mName == null || mName == null || o == null) {
            return false;
        }
        AccountInfo aInfo = (AccountInfo) o;
        if (mAppName.equals(aInfo.getAppName()) && mType.equals(aInfo.getType())
                && mName.equals(aInfo.getName()) && (mRank == aInfo.getRank())) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "NAME:" + mName + ", APP_NAME:" + mAppName + ", RANK:" + mRank + ", TYPE: " + mType;
    }
}
