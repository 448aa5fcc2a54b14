/*
 * Builds storage paths for cached records and push identifiers, and wraps basic file reads,
 * writes, copies and renames. Cache files go under the app's internal files directory. The push ID
 * paths are built only when external storage is mounted and are null otherwise. Most helpers
 * signal trouble with null, false or 0 instead of throwing, though the stream getters still
 * declare I/O exceptions. A lazily created instance serves callers of the non-static methods.
 */
package com.cmcm.multiaccount.upgrade.model;

import android.content.res.Resources;
import android.os.Environment;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.utils.AppUtils;
import com.cmcm.support.util.HashUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbPath {
    private static DbPath dbPath = null;

    /**
     * Requires AppUtils.getContext() to be ready before any path is built.
     */
    private static String getPackageName() {
        return AppUtils.getContext().getPackageName();
    }

    /**
     * Uses external storage when it is mounted, otherwise the app's internal files directory, and
     * appends pathname. Returns the directory path, or null if the directory could not be made or
     * file creation threw. The named file is created only when the directory was just made; an
     * existing directory is returned without touching filename.
     */
    private static String openFile(String pathname, String filename) {
        String fileDir;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fileDir = Environment.getExternalStorageDirectory() + pathname;
        }else {
            fileDir = Environment.getDataDirectory() + "/data/" + getPackageName() + "/files" + pathname;
        }

        try {
            File cachPath = new File(fileDir);
            if (cachPath.exists()) {
                return fileDir;
            } else {
                LogUtils.LOGI("FileUtils", "fileDir is no exists!");
                if (cachPath.mkdirs()) {
                    File cachPath1 = new File(fileDir, filename);
                    if (!cachPath1.exists()) {
                        cachPath1.createNewFile();
                    }
                    LogUtils.LOGI("FileUtils", "fileDir is exists!");
                    return fileDir;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static final String TAG = "DbPath";
    /**
     * A path relative to a storage root, returned unchanged by getLogPath.
     */
    public static final String image_path = "/ShoujiKong/iconcache";

    public static String getLogPath() {
        return image_path;
    }

    private DbPath() {

    }

    public static synchronized DbPath getDbPath() {
        if (dbPath == null) {
            dbPath = new DbPath();
        }
        return dbPath;
    }

    public String getAppCacheFilePath(String url) {
        String localFilePath = null;
        if (url != null && url.length() > 0) {
            localFilePath = Environment.getDataDirectory() + "/data/" + getPackageName() + "/files" + "/ShoujiKong";
            int index = url.indexOf(".json");
            String tmpUrl = url;
            if (index >= 0) {
                tmpUrl = url.substring(0, index);
            }
            index = tmpUrl.lastIndexOf("/");
            String desStr = tmpUrl;
            if (index >= 0) {
                desStr = tmpUrl.substring(index + 1);
            }
            localFilePath += "/data/";
            if (desStr.length() <= 0) {
                localFilePath += HashUtil.hash(url) + ".dat";
            } else {
                localFilePath += desStr + "/" + HashUtil.hash(url) + ".dat";
            }
        }
        return localFilePath;
    }

    public String getPushServiceIDFilePath() {
        String localFilePath = null;
        // Null when external storage is not mounted, so callers must allow for no path.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            localFilePath = Environment.getExternalStorageDirectory() + "/ShoujiKong";
            localFilePath += "/pushID/pushserviceId";
        }
        return localFilePath;
    }

    public String getPushMessageIDFilePath() {
        String localFilePath = null;
        // Follows the same mounted-storage rule as the push service ID path.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            localFilePath = Environment.getExternalStorageDirectory() + "/ShoujiKong";
            localFilePath += "/PushMessageID/pushmessageId";
        }
        return localFilePath;
    }

    public static FileOutputStream GetFileOutputStream(String strFileName, boolean append) throws IOException {
        FileOutputStream os = null;
        if (strFileName != null) {
            File file = new File(strFileName);

            File dir = new File(file.getParent());
            // Parent directories are made first so that createNewFile below can succeed.
            dir.mkdirs();

            // An existing file that cannot be written is deleted and made again. canWrite is also
            // false for a file that does not exist, and then delete does nothing.
            if (!file.canWrite()) {
                file.delete();
            }

            if (!file.exists()) {
                file.createNewFile();
            }

            // Marks the file as modified now, even when it is opened for append.
            long newModifiedTime = System.currentTimeMillis();
            if (newModifiedTime > 0) {
                file.setLastModified(newModifiedTime);
            }

            // With append false the file is truncated; a null name returns null.
            os = new FileOutputStream(file, append);
        }

        return os;
    }

    public InputStream GetFileInputStream(String strFileName) throws FileNotFoundException {
        InputStream is = null;
        if (strFileName != null && strFileName.length() > 0) {
            File file = new File(strFileName);
            if (file.exists()) {
                is = new FileInputStream(file);
            }
        }
        return is;
    }

    public InputStream GetResInputStream(Resources res, int rID) {
        return res.openRawResource(rID);
    }


    public byte[] convertFileToBytes(String strFileName) {
        byte[] bytes;
        try {
            InputStream in = GetFileInputStream(strFileName);
            if (in == null) {
                return null;
            }
            // The whole file is read in one call sized by available(), and an empty file returns
            // null rather than an empty array.
            int len = in.available();
            if (len <= 0) {
                in.close();
                return null;
            }
            bytes = new byte[len];
            in.read(bytes);
            in.close();
        } catch (IOException e) {
            // Read errors become null.
            return null;
        }

        return bytes;
    }

    public void copyFile(String srcFile, String desFile) {
        // srcFile must not be null, because isFileExist calls length() on it.
        boolean bExist = isFileExist(srcFile);
        if (bExist) {
            // Nothing is written when the source is missing or empty, so desFile keeps whatever it
            // held.
            byte[] data = convertFileToBytes(srcFile);
            if (data != null) {
                OutputStream fout = null;
                try {
                    fout = GetFileOutputStream(desFile, false);
                    DataOutputStream out = new DataOutputStream(fout);

                    out.write(data);
                    out.flush();

                    fout.close();
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (fout != null) {
                        try {
                            // The second close in finally covers a write that throws before the
                            // earlier close.
                            fout.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }

    public byte[] readFile(String fileName, int startPos, int readSize) {
        // Negative arguments return null.
        if (startPos < 0 || readSize < 0) {
            return null;
        }

        byte[] bytes;

        try {

            InputStream in = GetFileInputStream(fileName);
            if (in == null) {
                return null;
            }
            int len = in.available();
            if (len <= 0) {
                in.close();
                return null;
            }
            // A 100-byte file read from 90 for 20 bytes is cut to 10 bytes. A start equal to the
            // length gives an empty array, and a start past it gives null.
            if (startPos > len) {
                in.close();
                return null;
            }
            if (startPos + readSize > len) {
                readSize = len - startPos;
            }
            in.skip(startPos);
            bytes = new byte[readSize];
            in.read(bytes, 0, readSize);
            in.close();
        } catch (IOException e) {
            return null;
        }

        return bytes;
    }

    public boolean isFileExist(String strFileName) {
        // Requires a non-null name; an empty name returns false.
        if (strFileName.length() <= 0) {
            return false;
        }

        File file = new File(strFileName);
        return file.exists();
    }

    public long getFileSize(String strFileName) {
        if (strFileName.length() <= 0) {
            return 0;
        }

        File file = new File(strFileName);
        // File.length() also gives 0 for a file that does not exist.
        return file.length();
    }

    public void renameFile(String srcFileName, String desFileName) {
        // Empty names return without effect; the rename result is not passed back.
        if (srcFileName.length() <= 0 || desFileName.length() <= 0) {
            return;
        }

        File srcFile = new File(srcFileName);
        File desFile = new File(desFileName);
        srcFile.renameTo(desFile);

    }
}
