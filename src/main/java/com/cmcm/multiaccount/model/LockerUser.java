/*
 * Carries a user's id, names, photo path, avatar and flags between components as a Parcelable.
 * writeToParcel and readFromParcel must handle the fields in the same order, since a Parcel is
 * read back by position.
 */
package com.cmcm.multiaccount.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class LockerUser  implements Parcelable {

	private String userId;
    
    private String userName;

    private String photoPath;
    
    private String accountName;
    
    private Bitmap avatar;
    
    private boolean enabled;
    
    private boolean hidden;

    private boolean checked;
    
	public LockerUser() {
		userId = null;
		userName = null;
		photoPath = null;
        accountName = null;
		avatar = null;
		enabled = false;
        hidden = false;
        checked = false;
	}
    
    public LockerUser(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Rebuilds instances through the Parcel constructor; readUser and newUsers are plain helpers
     * that the two overrides delegate to.
     */
    public static final Creator<LockerUser> CREATOR = new Creator<LockerUser>() {

        public LockerUser readUser(Parcel in) {
            return new LockerUser(in);
        }

        @Override
        public LockerUser createFromParcel(Parcel source) {
            return readUser(source);
        }

        public LockerUser[] newUsers(int size) {
            return new LockerUser[size];
        }

        @Override
        public LockerUser[] newArray(int size) {
            return newUsers(size);
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(photoPath);
        dest.writeString(accountName);
        // Booleans go as ints 1 or 0, and checked is not written, so a copy read back always has
        // it false.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(hidden ? 1 : 0);
        dest.writeParcelable(avatar, flags);
    }
    
    private void readFromParcel(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        photoPath = in.readString();
        accountName = in.readString();
        enabled = in.readInt() == 1 ? true : false;
        hidden = in.readInt() == 1 ? true : false;
        // Bitmap's class loader lets readParcelable recreate the avatar that was written last.
        avatar = in.readParcelable(Bitmap.class.getClassLoader());
    }
}
