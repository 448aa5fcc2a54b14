/*
 * Android bound service that exposes the download queue through an IDownloadService binder and
 * restarts failed tasks when Wi-Fi connects. onCreate builds the DownloadQuene and registers a
 * connectivity receiver, and onDestroy unregisters it. Most binder methods look a task up first in
 * the waiting and running lists, then in the failed list, then in DownloadManager's stored
 * records. Starting a download takes two calls, addDownloadBean to queue and save it and
 * addDownloadBeanImpl to run it; continueTaskById and pauseOrContinueTask make both calls for a
 * task found only in the stored records.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.cmcm.multiaccount.upgrade.util.LogUtils;

import java.util.List;
import java.util.Map;

public class DownloadService extends Service {
	private static final String TAG = "DownloadService";

	public static final int DOWNLOAD_HANDLE_STOP_START = 1;
	public static final String DOWNLOAD_TASK_KEY        = "download_task_key";
	public static final String DOWNLOAD_HANDLE_KEY      = "download_handle_key";

	/**
	 * Set in onCreate; binder calls made before it is set would find it null.
	 */
	private DownloadQuene mTasks = null;

	private WifiMonitor mWifiMonitor;

	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.LOGD(TAG, "onBind");
		return mStub;
	}

	@Override
	public void onCreate() {
		LogUtils.LOGD(TAG, "onCreate");
		super.onCreate();
		mTasks = new DownloadQuene(getApplicationContext());
		mWifiMonitor = new WifiMonitor();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with the unregisterReceiver in onDestroy.
		registerReceiver(mWifiMonitor,intentFilter);
		
	}

	@Override
	public void onDestroy() {
		LogUtils.LOGD(TAG, "onDestroy");
		unregisterReceiver(mWifiMonitor);
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		LogUtils.LOGD(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	IDownloadService.Stub mStub = new IDownloadService.Stub() {
		@Override
		public boolean addDownloadBean(DownloadBean bean) throws RemoteException {
			DownloadTask task = new DownloadTask(bean, getApplicationContext());
			mTasks.offer(task);
			mTasks.getDownloadManager().addDownloadTask(task.mBean);
			mTasks.getDownloadManager().saveAllTaskInfo();
			
			return true;
		};

		@Override
		public void addDownloadBeanImpl(long taskid) throws RemoteException {
			mTasks.offerImpl(taskid);
		}

		@Override
		public boolean deleteTaskById(long taskid) throws RemoteException {
			LogUtils.LOGD(TAG, "UtilsDownloadService.deleteTaskById");
			DownloadBean task = getUtilsDownloadBean(taskid);
			if (task == null) {
				return false;
			}

			mTasks.remove(taskid);
			mTasks.getDownloadManager().removeDownloadTaskById(taskid);
			if(task.mCallback == null) {
				LogUtils.LOGE(TAG, "bean.mCallback:"+task.mCallback);
			}else {
				task.setDlState(6);
				int size = task.mCallback.size();
				for (int i = 0; i < size; i++) {
					try {
						task.mCallback.get(i).onCancel(task);
						task.mCallback.get(i).onDestroy(task);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

				}
				mTasks.sendBroadcast(task);
				task.mCallback.clear();
			}


			return true;
		}

		@Override
		public boolean deleteTaskByList(List list) throws RemoteException {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				// Elements must be Long; any other type fails the cast.
				Long taskid = (Long) list.get(i);
				deleteTaskById(taskid);
			}
			return true;
		}

		@Override
		public boolean pauseTaskById(long taskid) throws RemoteException {
			// Only waiting or running tasks are found, so a task in the failed list gives false.
			DownloadTask task = mTasks.getTask(taskid);
			if(task == null) {
				return false;
			}
			
			return task.pause();
		}

		@Override
		public boolean continueTaskById(long taskid) throws RemoteException {
			// A task found only in the stored records is queued and started again; a live or
			// failed task gets its retry count reset and is resumed. Returns true even when the id
			// is found nowhere.
			DownloadTask task = mTasks.getTask(taskid);
			
			if(task == null) {
				task = mTasks.getExceptionTask(taskid);
			}
			
			if(task == null) {
				DownloadBean bean = mTasks.getDownloadManager().getDownloadTaskById(taskid);
				if(bean != null) {
					addDownloadBean(bean);
					addDownloadBeanImpl(taskid);
				}
			}else{
				task.mRetryCount = 0;
				task.mBean.mReDownloadTimes = task.mRetryCount;
				task.resume("[DownloadService.continueTaskById]");//立即重新下载
			}

			return true;
		}

		@Override
		public boolean pauseOrContinueTask(long taskid) throws RemoteException {
			DownloadTask task = mTasks.getTask(taskid);
			
			if(task == null) {
				task = mTasks.getExceptionTask(taskid);
			}
			
			if(task == null) {
				DownloadBean bean = mTasks.getDownloadManager().getDownloadTaskById(taskid);
				if(bean != null) {
					addDownloadBean(bean);
	    			addDownloadBeanImpl(taskid);
				}
			}else{
			    // Pauses in states 3 or 1, the values onStart and onWait set; any other state
			    // resumes with a reset retry count.
			    if(task.mBean.getDlState() == 3
			            || task.mBean.getDlState() == 1) {
					task.pause();
			    }else {
					task.mRetryCount = 0;
					task.mBean.mReDownloadTimes = task.mRetryCount;
					task.resume("[DownloadService.pauseOrContinueTask]");//立即重新下载
                }
			}

			return true;
		}

		@Override
		public DownloadBean getUtilsDownloadBean(long taskid)
				throws RemoteException {
			// Falls back in order: queue lists, failed list, stored record; null when all three
			// miss.
			DownloadTask task = mTasks.getTask(taskid);
			
			if(task == null) {
				task = mTasks.getExceptionTask(taskid);
			}
			
			if(task == null) {
				DownloadBean mDownloadBean = mTasks.getDownloadManager().getDownloadTaskById(taskid);
				if(mDownloadBean != null) {
					return mDownloadBean;
				}
			}

			return (task == null) ? null:task.mBean;
		}
		
		@Override
		public void removeDownloadTaskListener(long taskid,
				IDownloadCallback instance) throws RemoteException {
			// Listeners can only be changed on live or failed tasks; an id known only from stored
			// records is ignored.
			DownloadTask task = mTasks.getTask(taskid);
			
			if(task == null) {
				task = mTasks.getExceptionTask(taskid);
			}
			
			if(task == null) {
				return;
			}
			
			task.mBean.removeCallback(instance);
		}
		
		@Override
		public long addDownloadTaskListener(long taskid, IDownloadCallback instance)
				throws RemoteException {
			DownloadTask task = mTasks.getTask(taskid);
			
			if(task == null) {
				task = mTasks.getExceptionTask(taskid);
			}
			
			if(task != null) {
				task.mBean.addCallback(instance);
			}

			// Returns 0 whether or not the listener was attached.
			return 0;
		}
		
		@Override
		public Map getDownloadConcurrentHashMap() throws RemoteException {
			// These binder methods pass straight through to DownloadManager or its completed-task
			// manager.
			return mTasks.getDownloadManager().getDownloadConcurrentHashMap();
		}

		@Override
		public List getCompleteIdsByPkgName(String pkgName)
				throws RemoteException {
			return mTasks.getDownloadManager().getDownloadCompleteManager().getCompleteIdsByPkgName(pkgName);
		}

		@Override
		public List getDownloadCompleteList() throws RemoteException {
			return mTasks.getDownloadManager().getDownloadCompleteManager().getDownloadCompleteList();
		}
		@Override
		public List getDownloadingTaskSortByTime() throws RemoteException {
			return mTasks.getDownloadManager().getDownloadTaskSortByTime();
		}
		@Override
		public List getInstalledTaskList() throws RemoteException {
			return mTasks.getDownloadManager().getDownloadCompleteManager().getInstalledTaskList();
		}

		@Override
		public void removeDownloadCompleteItem(long taskd)
				throws RemoteException {
			mTasks.getDownloadManager().getDownloadCompleteManager().removeDownloadCompleteTask(taskd);
		}

		@Override
		public void addInstalledPackage(String packageName) throws RemoteException{
			mTasks.getDownloadManager().getDownloadCompleteManager().addInstalledTask(packageName);
		}

	};

	/**
	 * Registered for CONNECTIVITY_ACTION in onCreate.
	 */
	class WifiMonitor extends BroadcastReceiver {
    		@Override
    		public void onReceive(Context context, Intent intent) {
			LogUtils.LOGD(TAG, "WifiMonitor:" + intent);
			if(intent == null || context == null){
				return;
			}
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				connectivityManager.getActiveNetworkInfo();
				NetworkInfo wifiInfo = connectivityManager.getNetworkInfo( // 这个网络信息单元了wifi的一些状态
					 ConnectivityManager.TYPE_WIFI);
				// A device without Wi-Fi has no Wi-Fi network info; it never restarts the tasks here.
				NetworkInfo.State	 wifiState = wifiInfo != null ? wifiInfo.getState() : null;
				// Every broadcast that finds Wi-Fi connected retries the failed tasks, including
				// repeated broadcasts while it stays connected.
				if (wifiState == NetworkInfo.State.CONNECTED) { // 这里的逻辑为如果wifi为连
					mTasks.restartAllTask();
				}
			}
	    }
	}
}
