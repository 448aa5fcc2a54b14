/*
 * Pairs an installed package's name with its display label, which is loaded through the package
 * manager when the item is built.
 */
package com.cmcm.multiaccount.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;

public class PackageItem implements Serializable {
    public CharSequence mLabel;
    public String mPkgName;

    public PackageItem(Context context, PackageInfo packageInfo) {
        PackageManager pm = context.getPackageManager();
        mLabel = packageInfo.applicationInfo.loadLabel(pm);
        mPkgName = packageInfo.packageName;
    }
}
