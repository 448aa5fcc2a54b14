/*
 * Finds a second, removable storage card and checks that the app can use it for update downloads.
 * getStorageDirectory picks the target from a code: the primary external storage, the app's
 * private files directory, or a second card. That card is found by reflection on the system
 * StorageManager on API 14 and later, and by scanning fstab files on older releases. Both searches
 * skip the primary external storage path. A candidate is accepted only when isSdcardAvailable can
 * write a probe file there and create its com.cmcm.multiaccount/update folder; otherwise they
 * return null.
 */
package com.cmcm.multiaccount.upgrade.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.cmcm.multiaccount.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageUtil {
	/**
	 * Candidate fstab files, read in this order; the first usable card line in any of them wins.
	 */
	private final static String[] mSdPath = new String[] { "/etc/vold.fstab",
			"/etc/internal_sd.fstab", "/etc/external_sd.fstab" };
	/**
	 * getPhysicalExternalSdcardFileSdk14orLater fills these three fields on each call and
	 * getVolumePaths reads them, so getVolumePaths must run only after they are set.
	 */
	private static Object mStorageManager = null;
	private static Method mMethodGetPaths = null;// 此方法用来获取手机中存储器的路径。
	private static Method mMethodGetVolumeState = null;// 此方法用来获取外置SD卡的装载状态。

	/**
	 *
	 * @return 设置路径的File，如果没有返回null
	 */
	public static File getPhysicalExternalSdcardFile() {
		// 从fstab文件中找到外置SD卡的挂载点。
		BufferedReader br = null;
		try {
			for (String sdPath : mSdPath) {
				if (!new File(sdPath).exists()) {
					continue;
				}
				br = new BufferedReader(new FileReader(sdPath));
				// Skips the first line unread, so a card entry on the very first line of a fstab
				// file is never seen.
				br.readLine();
				String line = "";
				while ((line = br.readLine()) != null) {
					if (!line.startsWith("#") && line.contains("dev_mount")
							&& line.contains("sdcard")) {
						// A vold line such as "dev_mount sdcard /mnt/sdcard auto" splits on runs
						// of tabs and spaces, so field 2 is the mount point, here /mnt/sdcard.
						String[] ss = line.trim().split("[\t ]+");
						if (ss.length < 3) {
							continue;
						}
						final String sdcardPath = ss[2];
						if (!Environment.getExternalStorageDirectory()
								.getAbsolutePath().equals(sdcardPath)) {
							File file = new File(sdcardPath);
							if (isSdcardAvailable(file.getAbsolutePath())) {
								return file;
							}
						}
					}
				}
				br.close();

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		    if (br != null) {
		        try {
		            br.close();
	            } catch (IOException e) {
	                e.printStackTrace();
                }
		    }
		  }
		return null;
	}

	/**
	 * 获取外部media存储路径
	 */
	public static File getStorageDirectory(int local) {
		File curStorageFile = Environment.getExternalStorageDirectory();
		switch (local) {
		// 100 and any unknown code give primary external storage, 101 a usable second card, and
		// 102 the app's internal files directory.
		case 100:
		default:
			curStorageFile = Environment.getExternalStorageDirectory();
			break;
		case 101:
			File sdcardFile = null;
			if (Build.VERSION.SDK_INT >= 14) {
				sdcardFile = StorageUtil.getPhysicalExternalSdcardFileSdk14orLater();
			} else {
				sdcardFile = getPhysicalExternalSdcardFile();
			}
			// With no usable card, the primary external storage set above is kept.
			if (sdcardFile != null) {
				curStorageFile = sdcardFile;
			}
			break;
		case 102:
			curStorageFile = AppUtils.getContext().getFilesDir();
			break;
		}
		return curStorageFile;
	}

	/**
	 * 判断sdcard是否可用
	 */
	public static boolean isSdcardAvailable(String sdcardPath) {
		try {
			File f = new File(sdcardPath);
			// Writability is tested by creating and deleting a file named with the current time;
			// if that name is already taken, the existing file is first renamed aside with a
			// trailing 0.
			if (f != null && f.exists() && f.isDirectory() && f.canRead()) {
				File tmpFile = new File(f, ".nomedia_" + System.currentTimeMillis());
				while (tmpFile.exists()) {

					tmpFile.renameTo(new File(f, tmpFile.getName() + "0"));

				}
				tmpFile.createNewFile();
				if (tmpFile.exists()) {
					tmpFile.delete();
					// Besides being writable, the card must hold or accept the update folder, and
					// each mkdir is tried a second time if the first fails.
					String fileDir = sdcardPath + "/com.cmcm.multiaccount/update";
					File apkFileFolder = new File(fileDir);
					if (!apkFileFolder.exists()) {
						File pFile = apkFileFolder.getParentFile();
						if (!pFile.exists()) {
							if (!pFile.mkdir()) {
								pFile.mkdir();
							}
						}
						if (!apkFileFolder.mkdir()) {
							apkFileFolder.mkdir();
						}

					}
					// A plain file at the folder path is deleted and replaced by a directory.
					if (apkFileFolder.exists()
							&& !apkFileFolder.isDirectory()) {
						if (apkFileFolder.delete()) {
							if (!apkFileFolder.mkdir()) {
								apkFileFolder.mkdir();
							}
						}
					}
					if (apkFileFolder.exists()) {
						return true;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on any failure or exception, so the card counts as unavailable.
		return false;
	}

	public static File getPhysicalExternalSdcardFileSdk14orLater() {

		if (Build.VERSION.SDK_INT >= 14) {
			mStorageManager = AppUtils.getContext().getSystemService(Context.STORAGE_SERVICE);
			try {
				// The volume methods are looked up by reflection, so a StorageManager without them
				// throws here and null is returned.
				mMethodGetPaths = mStorageManager.getClass().getMethod(
						"getVolumePaths");

				mMethodGetVolumeState = mStorageManager.getClass().getMethod(
						"getVolumeState", new Class[] { String.class });

				String[] paths = getVolumePaths();
				if (paths != null) {
					for (int j = 0; j < paths.length; j++) {
						String p = paths[j];
						if (p != null && !p.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
							// Only volumes whose state string is "mounted" are tested with
							// isSdcardAvailable.
							if (mMethodGetVolumeState.invoke(
									mStorageManager, p).equals("mounted")) {
								File file = new File(p);
								if (isSdcardAvailable(file.getAbsolutePath())) {
									return file;
								}
							}
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}


	private static String[] getVolumePaths() {
		String[] paths = null;
		// Gives null when the reflection fields are unset or the call throws.
		if (mMethodGetPaths != null && mStorageManager != null) {
			try {
				paths = (String[]) mMethodGetPaths.invoke(mStorageManager);
				return paths;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return paths;
	}
}
