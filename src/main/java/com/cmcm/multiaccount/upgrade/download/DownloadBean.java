/*
 * Holds the state of one download task (source URL, target path, progress counters, display flags
 * and registered callbacks) and carries it between processes as a Parcelable. The parcel
 * constructor, readFromParcel and writeToParcel must read and write the same fields in the same
 * order, and none of them touch mCallback, mHandler, mApp or mSaveSizeTime. Progress survives
 * restarts through a side file at mPath + ".cfg" holding a single long, written by
 * saveDownloadSize and read back by readDwonloadSize. setInstallFlag raises the install flag and
 * posts its reset to the main looper ten seconds later.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;

public class DownloadBean implements Parcelable {
    private static final String TAG = "DownloadBean";
    public static final String UPDATE_DOWNLOAD_INFO = "UPDATE_DOWNLOAD_INFO";
    public static final String ACTION_APP_DOWNLOAD = "com.cmcm.multiaccount.appDownload";
    public static final int ICON_TYPE_URL = 101;
    public static final int ICON_TYPE_ID = 102;
    public static final int ICON_TYPE_LOCAL = 103;
    public static final int ICON_TYPE_APP = 104;
    public String mUrl;
    public String mPath;
    public boolean mMultipleThread=false;
    public int mReDownloadTimes=3;
    /**
     * Plain int code; DownloadManager leaves tasks in state 5 out of its sorted list, and it
     * stores and restores unfinished tasks as state 7.
     */
    private int mDownloadState=0;
    public long mStartPos=0;
    public long mSaveSizeTime;
    public long mDownloadSize=0;
    public long mTotleSize=0;
    public boolean mDownloadNow=false;
    /**
     * At most one entry per getId() value is added through addCallback; the list is neither
     * parceled nor copied, so a bean rebuilt from a parcel starts with no callbacks.
     */
    public ArrayList<IDownloadCallback> mCallback = new ArrayList<IDownloadCallback>();
    public long mTaskId;
    public String mName;
    public String mPackageName;
    public int mIconType;
    public String mIconInfo;
    public int mTag;
    public long mConstructTime;
    public Object mApp;
    /**
     * Derived as mPath + ".bak" by the path constructors, readFromParcel and copy; it is not
     * updated when the public mPath is assigned directly, and getBakPath fills it lazily when it
     * is still null.
     */
    private String mPath_bak;
    public boolean mShowInDlManage = true;//在下载管理里面是否显示
    public boolean mShowInNotificaton = true;//在通知栏是否显示
    public int mOperatorType = -1;
    public int mModule = -1;
    public boolean mIsApk;
    public String mInfoId;
    public String mPic;
    private boolean mInstalling = false;
    private String mOldApkFilePath;
    private String mMD5;
    private String mTagString;
    
    /**
     * Created on first use by setInstallFlag and bound to the main looper, so the reset runs on
     * the main thread whichever thread sets the flag.
     */
    private Handler mHandler;
    
    /**
     * Stamps mConstructTime, which the comparator sorts by; mPath and mPath_bak stay null until
     * assigned.
     */
    public DownloadBean(){
        mConstructTime = System.currentTimeMillis();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a shift in either side misreads
     * every later field, and mConstructTime comes from the parcel rather than the clock.
     */
    public DownloadBean(Parcel in) {
        mUrl = in.readString();
        mPath = in.readString();
        mPath_bak = mPath + ".bak";
        mMultipleThread = in.readInt() == 1;
        mReDownloadTimes = in.readInt();
        mStartPos = in.readLong();
        mDownloadState = in.readInt();
        mDownloadSize = in.readLong();
        mTotleSize = in.readLong();
        mDownloadNow = in.readInt() == 1;
        mTaskId = in.readLong();
        mName = in.readString();
        mPackageName = in.readString();
        mIconType = in.readInt();
        mIconInfo = in.readString();
        mTag = in.readInt();
        mConstructTime = in.readLong();
        mShowInDlManage = in.readInt() == 1;
        mShowInNotificaton = in.readInt() == 1;
        mOperatorType = in.readInt();
        mModule = in.readInt();
        mIsApk = in.readInt() == 1;
        mInfoId = in.readString();
        mPic = in.readString();
        mInstalling = in.readInt() == 1;
        mOldApkFilePath = in.readString();
        mMD5 = in.readString();
        mTagString = in.readString();
    }
    
    
    public DownloadBean(String url, String path){
        mUrl = url;
        mPath = path;
        mPath_bak = mPath+".bak";
        mConstructTime = System.currentTimeMillis();
    }
    
    /**
     * The callback must not be null, because addCallback calls getId() on it before anything else.
     */
    public DownloadBean(String url, String path,IDownloadCallback callback){
        mUrl = url;
        mPath = path;
        mPath_bak = mPath+".bak";
        addCallback(callback);
        mConstructTime = System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeString(mPath);
        dest.writeInt(mMultipleThread ? 1:0);
        dest.writeInt(mReDownloadTimes);
        dest.writeLong(mStartPos);
        dest.writeInt(mDownloadState);
        dest.writeLong(mDownloadSize);
        dest.writeLong(mTotleSize);
        dest.writeInt(mDownloadNow ? 1:0);
        dest.writeLong(mTaskId);
        dest.writeString(mName);
        dest.writeString(mPackageName);
        dest.writeInt(mIconType);
        dest.writeString(mIconInfo);
        dest.writeInt(mTag);
        dest.writeLong(mConstructTime);
        dest.writeInt(mShowInDlManage ? 1 : 0);
        dest.writeInt(mShowInNotificaton ? 1 : 0);
        dest.writeInt(mOperatorType);
        dest.writeInt(mModule);
        dest.writeInt(mIsApk ? 1 : 0);
        dest.writeString(mInfoId);
        dest.writeString(mPic);
        dest.writeInt(mInstalling?1:0);
        dest.writeString(mOldApkFilePath);
        dest.writeString(mMD5);
        dest.writeString(mTagString);
    }
    
    /**
     * Same layout as the parcel constructor but refills an existing bean, keeping its callbacks
     * and handler.
     */
    public void readFromParcel(Parcel in){
        mUrl = in.readString();
        mPath = in.readString();
        mPath_bak = mPath + ".bak";
        mMultipleThread = in.readInt() == 1;
        mReDownloadTimes = in.readInt();
        mStartPos = in.readLong();
        mDownloadState = in.readInt();
        mDownloadSize = in.readLong();
        mTotleSize = in.readLong();
        mDownloadNow = in.readInt() == 1;
        mTaskId = in.readLong();
        mName = in.readString();
        mPackageName = in.readString();
        mIconType = in.readInt();
        mIconInfo = in.readString();
        mTag = in.readInt();
        mConstructTime = in.readLong();
        mShowInDlManage = in.readInt() == 1;
        mShowInNotificaton = in.readInt() == 1;
        mOperatorType = in.readInt();
        mModule = in.readInt();
        mIsApk = in.readInt() == 1;
        mInfoId = in.readString();
        mPic = in.readString();
        mInstalling = in.readInt() == 1;
        mOldApkFilePath = in.readString();
        mMD5 = in.readString();
        mTagString = in.readString();
    }

    public String getOldApkFilePath() {
        return mOldApkFilePath;
    }

    public void setOldApkFilePath(String oldApkFilePath) {
        this.mOldApkFilePath = oldApkFilePath;
    }
    
    public String getMD5() {
        return mMD5;
    }

    public void setMD5(String md5) {
        this.mMD5 = md5;
    }
    
    public String getTagString() {
        return mTagString;
    }

    public void setTagString(String tagString) {
        this.mTagString = tagString;
    }

    public String getPath(){
        return mPath;
    }
    
    /**
     * 设置下载任务状态
     */
    public void setDlState(int dlstate){
        mDownloadState = dlstate;
    }
    
    /**
     * 获取下载任务状态
     */
    public int getDlState(){
        return mDownloadState;
    }
    
    /**
     * Integer percent truncated toward zero and computed in long arithmetic, e.g. 2,500 of 10,000
     * bytes gives 25 and 9,999 of 10,000 gives 99; it is 0 while the total size is 0 or negative.
     */
    public int getAlreadyDownloadPercent(){
        if(mTotleSize > 0){
            return (int) (mDownloadSize * 100 / mTotleSize);
        } else {
            return 0;
        }
    }
    
    /**
     * Stores size as an 8-byte big-endian long at offset 0 of mPath + ".cfg", creating the file if
     * needed; "rws" mode syncs content and metadata to storage on each write, and every error is
     * printed and swallowed so the caller carries on.
     */
    public void saveDownloadSize(long size){
        String path = mPath + ".cfg";
        File file = new File(path);
        try {
            if(!file.exists()){
                file.createNewFile();
            }
            RandomAccessFile raaf = new RandomAccessFile(file, "rws");
            try {
                raaf.seek(0);
                raaf.writeLong(size);
            } finally {
                raaf.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns 0 when the .cfg file is missing, shorter than 8 bytes (readLong then throws an
     * IOException that is caught here), or cannot be opened.
     */
    public long readDwonloadSize(){
        long size = 0;
        String path = mPath + ".cfg";
        File file = new File(path);
        if(file.exists()){
            try {
                RandomAccessFile raaf = new RandomAccessFile(file, "rws");
                try {
                    raaf.seek(0);
                    size = raaf.readLong();
                } finally {
                    raaf.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }
    
    /**
     * 复制参数
     * @param bean
     */
    public void copy(DownloadBean bean){
        mUrl = bean.mUrl;
        mPath = bean.mPath;
        mPath_bak = bean.mPath + ".bak";

        mMultipleThread = bean.mMultipleThread;
        mReDownloadTimes = bean.mReDownloadTimes;
        mStartPos = bean.mStartPos;
        mDownloadState = bean.mDownloadState;
        mDownloadSize = bean.mDownloadSize;
        mTotleSize = bean.mTotleSize;
        mDownloadNow = bean.mDownloadNow;

        mTaskId = bean.mTaskId;
        mName = bean.mName;
        mPackageName = bean.mPackageName;
        mIconType = bean.mIconType;
        mIconInfo = bean.mIconInfo;
        mTag = bean.mTag;
        mConstructTime = bean.mConstructTime;
        mShowInDlManage = bean.mShowInDlManage;
        mShowInNotificaton = bean.mShowInNotificaton;
        mOperatorType = bean.mOperatorType;
        mModule = bean.mModule;
        mIsApk = bean.mIsApk;
        mPic = bean.mPic;
        mInfoId = bean.mInfoId;
        mInstalling = bean.mInstalling;
        mOldApkFilePath = bean.mOldApkFilePath;
        mMD5 = bean.mMD5;
        mTagString = bean.mTagString;
    }
    
    /**
     * Two callbacks count as the same listener when getId() matches; if the new one's getId()
     * throws, id stays -1 and it is dropped only when an existing callback also reports -1.
     */
    public void addCallback(IDownloadCallback instance){
        long id = -1;
        try {
            id = instance.getId();
        } catch (RemoteException e2) {
            e2.printStackTrace();
        }
        LogUtils.LOGD(TAG, "addCallback:" + instance +"  id:" + id);
        int size = mCallback.size();
        // Walks from the end so that removing a null entry at i never shifts an index still to be
        // visited; a callback whose getId() throws is kept and skipped in the comparison.
        for(int i=size-1;i>=0;--i){
            IDownloadCallback otherCallback = mCallback.get(i);
            if(otherCallback == null){
                mCallback.remove(i);
            } else {
                try {
                    // Returning here means the new instance is discarded and the earlier
                    // registration for that id stays in place.
                    if(otherCallback.getId() == id){//相同id的callback只接受一份
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        mCallback.add(instance);
    }
    
    /**
     * Removal goes by object equality, not by getId() as addCallback does.
     */
    public void removeCallback(IDownloadCallback instance){
        mCallback.remove(instance);
    }
    
    /**
     * Parcelable factory; each bean is rebuilt through the parcel constructor.
     */
    public static final Parcelable.Creator<DownloadBean> CREATOR = new Parcelable.Creator<DownloadBean>() {
        public DownloadBean createFromParcel(Parcel in) {
            return new DownloadBean(in);
        }

        public DownloadBean[] newArray(int size) {
            return new DownloadBean[size];
        }
    };
    
    /**
     * Orders oldest task first; DownloadManager.getDownloadTaskSortByTime sorts its list with it.
     */
    public static final Comparator<DownloadBean> comparator = new Comparator<DownloadBean>() {

        /**
         * 根据构造时间从小到大排序
         */
        @Override
        public int compare(DownloadBean object1, DownloadBean object2) {
            return Long.compare(object1.mConstructTime, object2.mConstructTime);
        }
        
    };

    /**
     * 正在安装时为true
     * @return
     */
    public boolean isInstalling() {
        return mInstalling;
    }

    /**
     * 设置安装的标记为true，10秒后恢复为false
     */
    public void setInstallFlag() {
        // Each call posts its own reset, so an earlier pending reset can clear the flag early,
        // e.g. calls at 0 s and 6 s leave it false from 10 s on.
        mInstalling = true;
        if(mHandler == null){
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                mInstalling = false;
            }
        }, 10 * 1000);
    }

    /**
     * 返回备份路径
     * @return
     */
    public String getBakPath() {
        // Covers beans made by the no-arg constructor; if mPath is still null, string
        // concatenation yields "null.bak".
        if(mPath_bak == null){
            mPath_bak = mPath + ".bak";
        }
        return mPath_bak;
    }
}
