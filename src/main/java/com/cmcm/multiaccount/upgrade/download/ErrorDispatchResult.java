/*
 * Carries two boolean flags across a Parcel as ints, 1 for true and 0 for false, written and read
 * in the same order; CREATOR rebuilds instances and sizes arrays.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorDispatchResult implements Parcelable {
    public boolean mConsumed = false;
    public boolean mReDownload = false;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mConsumed ? 1 : 0);
        dest.writeInt(mReDownload ? 1 : 0);
    }

    /**
     * Must read fields in the order writeToParcel writes them; any int other than 1 reads as
     * false.
     */
    public void readFromParcel(Parcel in) {
        mConsumed = in.readInt() == 1;
        mReDownload = in.readInt() == 1;
    }

    public ErrorDispatchResult() {}

    public ErrorDispatchResult(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Android's Parcelable contract requires this public static field for unmarshalling.
     */
    public static final Creator<ErrorDispatchResult> CREATOR = new Creator<ErrorDispatchResult>() {
        public ErrorDispatchResult createFromParcel(Parcel in) {
            return new ErrorDispatchResult(in);
        }

        public ErrorDispatchResult[] newArray(int size) {
            return new ErrorDispatchResult[size];
        }
    };
}
