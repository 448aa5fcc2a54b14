/*
 * Keeps the in-memory download tasks in a map keyed by task id and persists the unfinished ones as
 * a JSON array at DOWNLOAD_NOT_COMPLETE_PATH, handing finished and installed tasks to
 * DownloadCompleteManager. The constructor creates the complete manager first, then
 * readAllTaskInfo restores all three lists. The map is created only when a task is first added, so
 * until then lookups and the sorted list return null and removal does nothing. Saving writes only
 * the tasks shown in download management and not in state 5, each tagged state 7, and reading
 * marks every restored task state 7 and takes its downloaded size from the task's .cfg file.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;

import com.cmcm.multiaccount.upgrade.util.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {
    public static final String DOWNLOAD_COMPLETE_PATH = 
            FileUtil.SDCARD + "/cmTransfer/app/downloadcomplete";
    public static final String DOWNLOAD_NOT_COMPLETE_PATH = 
            FileUtil.SDCARD + "/cmTransfer/app/notdownloadcomplete";
    public static final String sDOWNLOAD_AND_INSTALLED_PATH = 
            FileUtil.SDCARD + "/cmTransfer/app/installedDownloadTask";
    /**
     * Stays null until the first addDownloadTask call.
     */
    private ConcurrentHashMap<Long, DownloadBean> mDownloadConcurrentHashMap = null;
    private Context mContext = null;
    private DownloadCompleteManager mCompleteManager = null;
    /**
     * mCompleteManager has to be assigned before readAllTaskInfo, which reads through it.
     */
    public DownloadManager(Context context) {
        mContext = context;
        mCompleteManager = new DownloadCompleteManager(context);
        readAllTaskInfo();
    }
    
    /**
     * A task whose id is already present keeps the stored bean and silently drops the new one, yet
     * that id is returned either way; nothing is written to disk here.
     */
    public long addDownloadTask(DownloadBean task) {
        if(mDownloadConcurrentHashMap == null)
            mDownloadConcurrentHashMap = new ConcurrentHashMap<Long, DownloadBean>();
        if (!mDownloadConcurrentHashMap.keySet().contains(task.mTaskId)) {
            mDownloadConcurrentHashMap.put(task.mTaskId, task);
        }
        return task.mTaskId;
    }
    
    /**
     * Rewrites the unfinished-task file right after removal so a restart cannot bring the task
     * back.
     */
    public void removeDownloadTaskById(long id) {
        if(mDownloadConcurrentHashMap != null) {
            mDownloadConcurrentHashMap.remove(id);
            saveNotCompleteTask();
        }
    }
    
    public DownloadBean getDownloadTaskById(long id) {
        DownloadBean info = null;
        if (mDownloadConcurrentHashMap == null) {
            return info;
        }
        info = mDownloadConcurrentHashMap.get(id);
        return info;
    }

    /**
     * Returns the live map itself, or null if no task was ever added.
     */
    public ConcurrentHashMap<Long, DownloadBean> getDownloadConcurrentHashMap() {
        return mDownloadConcurrentHashMap;
    }
    
    /**
     * Builds a fresh list of tasks with mShowInDlManage true and state other than 5, oldest first;
     * it is null only when the map is null and empty when no task qualifies.
     */
    public ArrayList<DownloadBean> getDownloadTaskSortByTime() {
        ArrayList<DownloadBean> list = null;
        if (mDownloadConcurrentHashMap == null) return list;
        list = new ArrayList<DownloadBean>();
        for (DownloadBean task : mDownloadConcurrentHashMap.values()) {
            if (task.mShowInDlManage && task.getDlState() != 5) {
                list.add(task);
            }
        }
        Collections.sort(list, DownloadBean.comparator);
        return list;
    }
    
    public DownloadCompleteManager getDownloadCompleteManager() {
        if (mCompleteManager == null) {
            mCompleteManager = new DownloadCompleteManager(mContext);
        }
        return mCompleteManager;
    }
    
    /**
     * Because entries come from getDownloadTaskSortByTime, tasks hidden from download management
     * or in state 5 are left out of the file and are lost after a restart.
     */
    public void saveNotCompleteTask() {
        JSONObject obj;
        JSONArray array = new JSONArray();
        ArrayList<DownloadBean> list = getDownloadTaskSortByTime();
        if (list != null) {
            for (DownloadBean task : list) {
                obj = new JSONObject();
                try {
                    obj.put("id", task.mTaskId);
                    obj.put("iconType", task.mIconType);
                    obj.put("iconInfo", task.mIconInfo);
                    obj.put("name", task.mName);
                    obj.put("package", task.mPackageName);
                    obj.put("path", task.mPath);
                    obj.put("totalSize", task.mTotleSize);
                    obj.put("alreadyDownloadSize", task.mDownloadSize);
                    obj.put("alreadyDownloadPercent", task.getAlreadyDownloadPercent());
                    obj.put("module", task.mModule);
                    // The live state is never stored; every saved entry is marked 7.
                    obj.put("state", 7);
                    obj.put("downloadUrl", task.mUrl);
                    obj.put("constructTime", task.mConstructTime);
                    // The "hideDownload" and "hideNotification" keys hold the show flags as they
                    // are, and readNotDownloadCompleteTask assigns them back to the same show
                    // fields, so the round trip keeps their values.
                    obj.put("hideDownload", task.mShowInDlManage);
                    obj.put("hideNotification", task.mShowInNotificaton);
                    obj.put("pic", task.mPic);
                    obj.put("tagid", task.mTag);
                    obj.put("infoid", task.mInfoId);
                    obj.put("isapk", task.mIsApk);
                    
                    array.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            list.clear();
        }
        // With no map the array stays empty and "[]" overwrites whatever the file held before.
        FileUtil.saveByteToSDFile(array.toString().getBytes(), DOWNLOAD_NOT_COMPLETE_PATH);
    }
    
    /**
     * A file that does not parse as a JSON array aborts the whole restore, while a single entry
     * that is not an object is skipped.
     */
    public void readNotDownloadCompleteTask() {
        String s = FileUtil.readFileToString(DOWNLOAD_NOT_COMPLETE_PATH);
        if (s != null) {
            JSONArray array = null;
            JSONObject obj = null;
            DownloadBean downloadInfo = null;
            try {
                array = new JSONArray(s);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            for (int i = 0; i < array.length(); i++) {
                try {
                    obj = array.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // A missing id falls back to the current time in milliseconds; two such entries
                // read in the same millisecond get the same id, and addDownloadTask keeps only the
                // first.
                long id = obj.optLong("id", System.currentTimeMillis());
                int iconType = obj.optInt("iconType");
                String iconInfo = obj.optString("iconInfo");
                String name = obj.optString("name");
                String packagee = obj.optString("package");
                String path = obj.optString("path");
                long totalSize = obj.optLong("totalSize");
                long downloadSize = obj.optLong("alreadyDownloadSize");
                int state = obj.optInt("state");
                int module = obj.optInt("module");
                String url = obj.optString("downloadUrl");
                String pic = obj.optString("pic");
                int tag = obj.optInt("tagid");
                String info_id = obj.optString("infoid");
                long constructTime = obj.optLong("constructTime", System.currentTimeMillis());
                
                downloadInfo = new DownloadBean(url, path);
                downloadInfo.mTaskId = id;                
                downloadInfo.mName = name;
                downloadInfo.mIconInfo = iconInfo;
                downloadInfo.mIconType = iconType;
                downloadInfo.mModule = module;
                downloadInfo.mPic = pic;
                downloadInfo.mTag = tag;
                downloadInfo.mInfoId = info_id;
                downloadInfo.mPackageName = packagee;
                downloadInfo.setDlState(state);
                // getBoolean throws when the key is missing or its value is not a boolean, so such
                // entries default to shown.
                try {
                    downloadInfo.mShowInDlManage = obj.getBoolean("hideDownload");
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadInfo.mShowInDlManage = true;
                }
                try {
                    downloadInfo.mShowInNotificaton = obj.getBoolean("hideNotification");
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadInfo.mShowInNotificaton = true;
                }
                try {
                    downloadInfo.mIsApk = obj.getBoolean("isapk");
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadInfo.mIsApk = true;
                }
                //设置已下载的大小
                downloadInfo.mDownloadSize = downloadSize;
                downloadInfo.mTotleSize = totalSize;
                downloadInfo.mConstructTime = constructTime;
                // Overrides the state read at 564, so the stored state value never survives a
                // restore.
                downloadInfo.setDlState(7);
                // Replaces the JSON size with the value from the task's .cfg file, which becomes 0
                // when that file is missing or unreadable.
                downloadInfo.mDownloadSize = downloadInfo.readDwonloadSize();
                addDownloadTask(downloadInfo);
            }
        }
    }
    
    /**
     * 保存所有任务数据
     */
    public void saveAllTaskInfo(){
    	// Uses the field directly rather than getDownloadCompleteManager; the constructor has
    	// always set it by this point.
    	saveNotCompleteTask();
    	mCompleteManager.saveDownlaodCompleteTask();
    	mCompleteManager.saveInstalledTask();
    }
    
    /**
     * 读取所有任务数据
     */
    public void readAllTaskInfo(){
    	// Restores unfinished tasks first, then finished tasks, then installed tasks from storage.
    	readNotDownloadCompleteTask();
    	mCompleteManager.readDownloadCompleteTask();
    	mCompleteManager.readInstalledTaskFromSD();
    }
}
