/*
 * Client-side singleton that forwards download-task operations to DownloadService through a bound
 * IDownloadService binder. initInstance creates the one instance and starts binding. Most command
 * methods wrap their remote call in a Runnable; it runs at once when the binder is connected, or
 * is queued and replayed in order by onServiceConnected once it connects. Query methods and the
 * last two commands use the binder only if it is already connected, so they return null, return an
 * empty collection or do nothing otherwise. On disconnect the binder is cleared and binding is
 * requested again, so later calls queue until reconnection; the static methods all go through
 * sInstance, so initInstance must run first.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.NetWorkConnectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class Downloadproxy {

    private static final String TAG = "Downloadproxy";

    /**
     * Root of external storage plus a fixed folder; addTask appends the bean name, a timestamp and
     * ".apk" straight onto this string to build a default file path.
     */
    public static final String DOWNLOADPATH = Environment.getExternalStorageDirectory()
            + "/cmTransfer/download/app";
    /**
     * Set once by initInstance; every static method dereferences it, so calling any of them
     * earlier throws NullPointerException.
     */
    private static Downloadproxy sInstance;

    /**
     * Calls waiting for the binder, added by addConnectedCallback and drained first-in first-out
     * when the service connects.
     */
    private Queue<Runnable> mRunnableList = new LinkedList<>();
    private Context mContext = null;
    /**
     * Null until onServiceConnected and again after disconnection; every method tests it to choose
     * between calling now, queuing, or skipping.
     */
    private IDownloadService mBinder;
    /**
     * Last id handed out by addTask, kept so ids strictly increase even when two tasks are added
     * in the same millisecond.
     */
    private long mLastTaskId = 0;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBinder = IDownloadService.Stub.asInterface(service);
            // poll removes each runnable before it runs, so no queued call runs twice; yield only
            // lets other threads in between calls.
            Runnable runable = mRunnableList.poll();
            while (runable != null) {
                runable.run();
                Thread.yield();
                runable = mRunnableList.poll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LogUtils.LOGD(TAG, "onServiceDisconnected");
            // Clearing the binder makes later calls queue instead of using a dead binder, and the
            // rebind leads to a new onServiceConnected that flushes them.
            mBinder = null;
            doBindService();
        }
    };

    /**
     * Only initInstance starts binding; a proxy built directly through this constructor never
     * connects.
     */
    public Downloadproxy(Context context) {
        mContext = context;
    }

    /**
     * Synchronized on the class so concurrent first calls create one instance; later calls ignore
     * their context and return the existing one.
     */
    public static synchronized Downloadproxy initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Downloadproxy(context);
            sInstance.doBindService();
        }
        return sInstance;
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed; an exception from bindService is only
     * printed, which leaves mBinder null and queued calls waiting.
     */
    private synchronized void doBindService() {
        try {
            mContext.bindService(new Intent(mContext, DownloadService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void doUnbindService() {
        try {
            mContext.unbindService(mConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently when there is no network, so the task is neither sent nor queued; otherwise
     * fills a default path and id before the remote call.
     */
    public synchronized void addTask(final DownloadBean bean) {
        if (!NetWorkConnectUtil.isNetworkAvailable(sInstance.mContext)) {
            return;
        }
        if (bean.mPath == null) {
            // For name "app" at time T the path is DOWNLOADPATH + "app" + T + ".apk".
            bean.mPath = DOWNLOADPATH + bean.mName + System.currentTimeMillis() + ".apk";
        }
        // A task id of 0 means unset; the current time in milliseconds is used as the id,
        // moved past the last id handed out so that ids stay unique.
        if (bean.mTaskId == 0) {
            long id = System.currentTimeMillis();
            // Example: with mLastTaskId 5000 and a clock reading of 5000, the id becomes 5001 and
            // mLastTaskId moves to 5001.
            if (id <= mLastTaskId) {
                id = mLastTaskId + 1;
            }
            mLastTaskId = id;
            bean.mTaskId = id;
        }

        // The bean is registered first, then each of its callbacks is attached by task id, and
        // only after that is addDownloadBeanImpl invoked, so the listeners are in place before it
        // runs.
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(TAG, "proxy.addTask");
                    sInstance.mBinder.addDownloadBean(bean);
                    int size = bean.mCallback.size();
                    for (int i = 0; i < size; i++) {
                        LogUtils.LOGD(TAG, "callback: " + bean.mCallback.get(i));
                        // Inside this runnable the binder has just been used, so this call
                        // normally runs at once rather than queuing.
                        addDownloadTaskListener(bean.mTaskId, bean.mCallback.get(i));
                    }
                    sInstance.mBinder.addDownloadBeanImpl(bean.mTaskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };

        // Runs now when connected; otherwise the runnable waits in mRunnableList for
        // onServiceConnected.
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runable);
        } else {
            runable.run();
        }
    }

    private synchronized void addConnectedCallback(Runnable runable) {
        // Also requests a bind, so a queued call still gets delivered after an earlier bind failed
        // or the service disconnected.
        mRunnableList.offer(runable);
        doBindService();
    }

    /**
     * Toggles the task between paused and running by id; like the other commands it is queued
     * while disconnected.
     */
    public static void pauseOrRestartTask(final long taskId) {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(TAG, "proxy.pauseOrRestart" + taskId);
                    sInstance.mBinder.pauseOrContinueTask(taskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runable);
        } else {
            runable.run();
        }
    }

    public static void pauseTaskById(final long taskId) {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(TAG, "proxy.pauseTask");
                    sInstance.mBinder.pauseTaskById(taskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runable);
        } else {
            runable.run();
        }
    }

    public static void deleteTaskById(final long taskId) {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(TAG, "proxy.deleteTask");
                    sInstance.mBinder.deleteTaskById(taskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runable);
        } else {
            runable.run();
        }
    }

    /**
     * The list object is captured, so if the call is queued, the ids sent are those in the list
     * when it finally runs.
     */
    public static void deleteTaskByList(final ArrayList<Long> removeIdList) {
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(TAG, "proxy.deleteTaskByList");
                    sInstance.mBinder.deleteTaskByList(removeIdList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runable);
        } else {
            runable.run();
        }
    }

    public static void continueTaskById(final long taskId) {

        // Same network check as addTask: offline, the resume request is dropped rather than
        // queued.
        if (!NetWorkConnectUtil.isNetworkAvailable(sInstance.mContext)) {
            return;
        }
        Runnable runable = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(TAG, "proxy.continueTask");
                    sInstance.mBinder.continueTaskById(taskId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(runable);
        } else {
            runable.run();
        }
    }

    /**
     * A query needs its answer now, so it is never queued; it returns null when disconnected or
     * when the remote call fails.
     */
    public static DownloadBean getTask(long taskId) {
        DownloadBean bean = null;
        if (sInstance.mBinder != null) {
            try {
                bean = sInstance.mBinder.getUtilsDownloadBean(taskId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return bean;
    }

    public static long addDownloadTaskListener(final long id, final IDownloadCallback instance) {
        Runnable addTask = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(TAG, "callback: " + instance);
                    sInstance.mBinder.addDownloadTaskListener(id, instance);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(addTask);
        } else {
            addTask.run();
        }
        // Always returns 0, whether the listener was registered at once or only queued.
        return 0;
    }

    public static void removeDownloadTaskListener(final long taskId, final IDownloadCallback instance) {
        Runnable removeTask = new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtils.LOGD(TAG, "remove callback: " + instance);
                    sInstance.mBinder.removeDownloadTaskListener(taskId, instance);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        if (sInstance.mBinder == null) {
            sInstance.addConnectedCallback(removeTask);
        } else {
            removeTask.run();
        }
    }

    public static Map<Long, DownloadBean> getDownloadConcurrentHashMap() {
        Map<Long,DownloadBean> list = null;
        if (sInstance.mBinder != null) {
            try {
                list = sInstance.mBinder.getDownloadConcurrentHashMap();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Disconnected or failed calls yield a fresh empty map, so callers need no null check.
        if (list == null) {
            list = new HashMap<>();
        }
        return list;
    }

    public static List<Long> getCompleteIdsByPkgName(String pkgName) {
        ArrayList<Long> completeIds = null;
        if (sInstance.mBinder != null) {
            try {
                completeIds = (ArrayList<Long>) sInstance.mBinder.getCompleteIdsByPkgName(pkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Same empty-list fallback as the other list queries.
        if (completeIds == null) {
            completeIds = new ArrayList<>();
        }
        return completeIds;
    }

    public static List<DownloadBean> getDownloadCompleteList() {
        ArrayList<DownloadBean> completeDownloadingTask = null;
        if (sInstance.mBinder != null) {
            try {
                completeDownloadingTask = (ArrayList<DownloadBean>) sInstance.mBinder.getDownloadCompleteList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (completeDownloadingTask == null) {
            completeDownloadingTask = new ArrayList<>();
        }
        return completeDownloadingTask;
    }

    public static List<DownloadBean> getDownloadingTaskSortByTime() {
        ArrayList<DownloadBean> downloadingTaskSortByTime = null;
        if (sInstance.mBinder != null) {
            try {
                downloadingTaskSortByTime = (ArrayList<DownloadBean>) sInstance.mBinder.getDownloadingTaskSortByTime();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (downloadingTaskSortByTime == null) {
            downloadingTaskSortByTime = new ArrayList<>();
        }
        return downloadingTaskSortByTime;
    }

    public static List<String> getInstalledTaskList() {
        ArrayList<String> installedPackages = null;
        if (sInstance.mBinder != null) {
            try {
                installedPackages = (ArrayList<String>) sInstance.mBinder.getInstalledTaskList();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (installedPackages == null) {
            installedPackages = new ArrayList<>();
        }
        return installedPackages;
    }

    /**
     * Unlike the queued commands, this one is dropped when the binder is not connected.
     */
    public static void removeDownloadCompleteItem(final long id) {
        if (sInstance.mBinder != null) {
            try {
                sInstance.mBinder.removeDownloadCompleteItem(id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also skipped silently while disconnected; nothing is queued.
     */
    public static void addInstalledPackage(final String pkgName) {
        if (sInstance.mBinder != null) {
            try {
                sInstance.mBinder.addInstalledPackage(pkgName);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

}
