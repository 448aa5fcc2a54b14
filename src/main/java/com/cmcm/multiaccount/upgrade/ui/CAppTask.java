/*
 * Starts the system package installer for an APK file on disk. Before it does, it widens the
 * permissions on the APK and on the directories above it so that another app can read the file.
 * installApk calls elevatedPrivileges itself, so callers only pass the path.
 */
package com.cmcm.multiaccount.upgrade.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class CAppTask {
	private static final String TAG = "CAppTask";

	/**
	 * Returns true only when an activity resolves for the view intent and startActivity does not
	 * throw. A path with no scheme, such as /data/x/y/a.apk, is turned into a file URI, and a path
	 * that already has a scheme is used as it is. The result of elevatedPrivileges is ignored.
	 */
	public static boolean installApk(Context context, String path, String pkName) {
        elevatedPrivileges(path);
		boolean result = true;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(path);
		if (uri.getScheme() == null) {
			uri = Uri.fromFile(new File(path));
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
		      ComponentName resolveActivity = intent.resolveActivity(context.getPackageManager());
		      if (resolveActivity != null) {
		    	  context.startActivity(intent);
			} else {
			      result = false;
			}
		} catch (Exception e) {
		    e.printStackTrace();
		    result =  false;
		}
		return result;
	}

    /**
     * Works up from the APK in this order: its grandparent directory, that directory's parent,
     * then the APK's own parent. Each one is made readable and executable for all users, and then
     * the file is made readable for all. If the path has too few ancestors, getParentFile returns
     * null and the catch returns false. A true result means only that nothing threw, because the
     * boolean results of the setters are not checked.
     */
    public static boolean elevatedPrivileges(String path) {
        boolean success = false;
        try {
            File apkFile = new File(path);
            File apkTmpDir = apkFile.getParentFile().getParentFile();
            makeDirAccessible(apkTmpDir);
            File pkDir = apkTmpDir.getParentFile();
            makeDirAccessible(pkDir);
            apkTmpDir = apkFile.getParentFile();
            makeDirAccessible(apkTmpDir);
            apkFile.setReadable(true, false);
            success = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    private static void makeDirAccessible(File dir) {
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
    }
}
