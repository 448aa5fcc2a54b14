/*
 * Keeps finished download beans and installed package names in memory and rewrites each list's
 * whole file after every change to it. Both lists start empty; the two read methods merge the
 * files in and should run before any add or remove, or the first save overwrites entries not yet
 * read. All public methods hold the instance lock.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.FileUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the finished downloads and the packages installed from them, each list saved as a JSON
 * array in its file beside DownloadManager's (DOWNLOAD_COMPLETE_PATH, sDOWNLOAD_AND_INSTALLED_PATH).
 */
public class DownloadCompleteManager {
    private ArrayList<DownloadBean> mCompleteList = new ArrayList<DownloadBean>();
    private ArrayList<String> mInstalledList = new ArrayList<String>();

    public DownloadCompleteManager(Context context) {
    }

    /** A bean with the id of one already listed replaces it. The list is saved at once. */
    public synchronized void addDownloadCompleteTask(DownloadBean bean) {
        // Dropping the old entry first keeps at most one bean per id, as removeById erases every
        // match.
        removeById(bean.mTaskId);
        mCompleteList.add(bean);
        saveDownlaodCompleteTask();
    }

    public synchronized void removeDownloadCompleteTask(long taskId) {
        removeById(taskId);
        saveDownlaodCompleteTask();
    }

    private void removeById(long taskId) {
        // Walks backwards so removing index i does not shift an unvisited element into it and skip
        // it.
        for (int i = mCompleteList.size() - 1; i >= 0; i--) {
            if (mCompleteList.get(i).mTaskId == taskId) {
                mCompleteList.remove(i);
            }
        }
    }

    public synchronized ArrayList<Long> getCompleteIdsByPkgName(String pkgName) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (DownloadBean bean : mCompleteList) {
            // A null name matches nothing, giving an empty list; ids come in list order.
            if (pkgName != null && pkgName.equals(bean.mPackageName)) {
                ids.add(bean.mTaskId);
            }
        }
        return ids;
    }

    public synchronized ArrayList<DownloadBean> getDownloadCompleteList() {
        // A copy, so callers can iterate while downloads change the list; the beans inside are the
        // same objects.
        return new ArrayList<DownloadBean>(mCompleteList);
    }

    public synchronized ArrayList<String> getInstalledTaskList() {
        return new ArrayList<String>(mInstalledList);
    }

    public synchronized void addInstalledTask(String packageName) {
        // A duplicate name is ignored and causes no write.
        if (!mInstalledList.contains(packageName)) {
            mInstalledList.add(packageName);
            saveInstalledTask();
        }
    }

    public synchronized void saveDownlaodCompleteTask() {
        JSONArray array = new JSONArray();
        for (DownloadBean bean : mCompleteList) {
            try {
                JSONObject obj = new JSONObject();
                // These keys must stay in step with those readDownloadCompleteTask reads.
                obj.put("id", bean.mTaskId);
                obj.put("name", bean.mName);
                obj.put("package", bean.mPackageName);
                obj.put("path", bean.mPath);
                obj.put("totalSize", bean.mTotleSize);
                obj.put("downloadUrl", bean.mUrl);
                obj.put("constructTime", bean.mConstructTime);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        FileUtil.saveByteToSDFile(array.toString().getBytes(), DownloadManager.DOWNLOAD_COMPLETE_PATH);
    }

    public synchronized void saveInstalledTask() {
        FileUtil.saveByteToSDFile(new JSONArray(mInstalledList).toString().getBytes(),
                DownloadManager.sDOWNLOAD_AND_INSTALLED_PATH);
    }

    /** A missing or unreadable file leaves the list as it is. */
    public synchronized void readDownloadCompleteTask() {
        JSONArray array = readArray(DownloadManager.DOWNLOAD_COMPLETE_PATH);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            // Missing keys read as an empty string or 0 through optString and optLong.
            DownloadBean bean = new DownloadBean(obj.optString("downloadUrl"), obj.optString("path"));
            bean.mTaskId = obj.optLong("id");
            bean.mName = obj.optString("name");
            bean.mPackageName = obj.optString("package");
            bean.mTotleSize = obj.optLong("totalSize");
            // Downloaded size equals total, so the restored bean reads as fully downloaded.
            bean.mDownloadSize = bean.mTotleSize;
            // With no saved time, the value the constructor set is kept.
            bean.mConstructTime = obj.optLong("constructTime", bean.mConstructTime);
            bean.setDlState(5);
            // A file entry replaces any bean with its id already in memory, and within the file a
            // later duplicate id replaces an earlier one.
            removeById(bean.mTaskId);
            mCompleteList.add(bean);
        }
    }

    public synchronized void readInstalledTaskFromSD() {
        JSONArray array = readArray(DownloadManager.sDOWNLOAD_AND_INSTALLED_PATH);
        for (int i = 0; array != null && i < array.length(); i++) {
            String packageName = array.optString(i, null);
            // Merges into the current list, skipping names already present.
            if (packageName != null && !mInstalledList.contains(packageName)) {
                mInstalledList.add(packageName);
            }
        }
    }

    private static JSONArray readArray(String path) {
        String s = FileUtil.readFileToString(path);
        // A missing or unreadable file and malformed JSON both give null, which the read loops
        // treat as an empty array.
        if (s == null) {
            return null;
        }
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
