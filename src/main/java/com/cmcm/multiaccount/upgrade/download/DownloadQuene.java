/*
 * Queues download tasks in three lists (waiting, running and failed) and moves tasks between them
 * while it listens to each task's lifecycle events. offer places a task, then offerImpl starts it
 * or pulls the next waiting task while fewer than MAX_DOWNLOAD_SIZE run. Most event handlers set
 * the bean's state, call every callback registered on the bean and send a local broadcast carrying
 * it. mDownloadingSize is a running byte total: onCheckSdcard adds to it and checks it against
 * free SD space, and finish, stop and error subtract from it. DownloadManager holds the stored
 * task records and the completed list.
 */
package com.cmcm.multiaccount.upgrade.download;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.cmcm.multiaccount.upgrade.util.LocalBroadcastUtil;
import com.cmcm.multiaccount.upgrade.util.LogUtils;
import com.cmcm.multiaccount.upgrade.util.SPhoneHelper;

import java.util.ArrayList;

/**
 * Public methods other than offer, startNextTask, isTaskExists and restartAllTask are not
 * synchronized, so callers on other threads share the three ArrayLists without a lock.
 */
public class DownloadQuene implements DownloadTask.DownloadTaskListener {
	private static final String TAG = "DownloadQuene";

	//SD
	private static final long SDCARED_WARNING_SIZE = 20*1024*1024;

	/**
	 * Cap on the running list, checked by offerImpl and restartAllTask before they call
	 * startNextTask; startNextTask itself does not check it.
	 */
	private static final int MAX_DOWNLOAD_SIZE = 16;
	/**
	 * FIFO of tasks not yet started; startNextTask always takes index 0.
	 */
	private ArrayList<DownloadTask> mWaitTaskQueue = new ArrayList<DownloadTask>();
	private ArrayList<DownloadTask> mRuningTaskQueue = new ArrayList<DownloadTask>();

	public static final long REFRESH_INTERVAL = 2000;    //2s
	/**
	 * Last time update callbacks went out; one field shared by every bean.
	 */
	protected long mPrevRefreshTime;

	//Exception
	private ArrayList<DownloadTask> mExceptionQueue = new ArrayList<DownloadTask>();

	private DownloadManager mDownloadMgr;

	private Context mContext;

	/**
	 * Sum of mTotleSize for tasks that passed onCheckSdcard and have not yet finished, stopped or
	 * failed.
	 */
	private long mDownloadingSize = 0;

	public DownloadQuene(Context mContext) {
		super();
		mDownloadMgr = new DownloadManager(mContext);
		this.mContext = mContext;
	}

	/**
	 * Returns false for null or when a task with the same url and path is already waiting or
	 * running. A task with the same id but a different url or path replaces the old one: the old
	 * one is stopped and dropped, and the new one goes straight into the running list without
	 * being started here.
	 */
	public synchronized boolean offer(DownloadTask bean) {
		boolean rc = false;
		if (bean == null) {
			return rc;
		} else {
			if (isTaskExists(bean.mBean)) {
				//Exit same tasks.
				return rc;
			}
		}

		bean.mBean.setDlState(1);
		bean.setListener(this);

		DownloadTask task = getTask(bean.mBean.mTaskId);

		if (task != null) {
			task.setListener(this);
			remove(task.mBean.mTaskId);
			mRuningTaskQueue.add(bean);
			rc = true;
		} else {

			rc = mWaitTaskQueue.add(bean);
		}

		return rc;
	}

	/**
	 * Second step of adding a download. If the id is already running it is announced as waiting
	 * and started. Otherwise the head of the wait list is started if fewer than 16 run, and that
	 * head may be a different task than taskid.
	 */
	public void offerImpl(long taskid) {
		int size = mRuningTaskQueue.size();
		for (int i = 0; i < size; i++) {
			DownloadTask task = mRuningTaskQueue.get(i);
			if (task != null && task.mBean.mTaskId == taskid) {
				if(task instanceof DownloadTask) {
					DownloadTask task_  = (DownloadTask)task;
					onWait(task_.mBean);
					task_.start("[DownloadQueue.offerImpl]");
    	        }
				return;
			}
		}
		

		size = mRuningTaskQueue.size();
		//Check size.
		if (size < MAX_DOWNLOAD_SIZE) {
			startNextTask();
		}
	}

	/**
	 * Starts the first waiting task, if any.
	 * @return false only if the head of the wait queue was null.
	 */
	private synchronized boolean startNextTask() {
		boolean rc = true;
		int size = mWaitTaskQueue.size();
		if (size > 0) {//has task.
			// Removing the head first keeps the order first in, first out.
			DownloadTask task = mWaitTaskQueue.remove(0);
			if (task != null) {
				task.mBean.setDlState(1);
				onWait(task.mBean);
				// Added to running before start so lookups by id find it while and after it
				// starts.
				mRuningTaskQueue.add(task);
				
				if(task instanceof DownloadTask) {
					DownloadTask task_ = (DownloadTask)task;
					task_.start("[DownloadQueue.startNextTask]");
    	        }
			} else {
				rc = false;
			}
		}

		return rc;
	}
	/**
	 * Linear search of the failed list only; null when no task has this id.
	 */
	public DownloadTask getExceptionTask(long taskid) {
		int size = mExceptionQueue.size();
		for (int i = 0; i < size; i++) {
			DownloadTask task = mExceptionQueue.get(i);
			if (task != null && task.mBean.mTaskId == taskid) {
				return task;
			}
		}
		return null;
	}
	/**
	 * rc starts true and the break skips the reset, so a bean lacking url or path counts as
	 * existing: offer rejects it and restartAllTask leaves it in the failed list. The failed list
	 * itself is not searched.
	 */
	private synchronized boolean isTaskExists(DownloadBean bean) {
		boolean rc = true;
		
		do {
			if(null == bean.mUrl || null == bean.mPath) break;
	
			int size = mWaitTaskQueue.size();
			for (int i = 0; i < size; i++) {
				DownloadTask task = mWaitTaskQueue.get(i);
				if(null == task || null == task.mBean) continue;
	
				if(bean.mUrl.equals(task.mBean.mUrl) && bean.mPath
	                    .equals(task.mBean.mPath)) {
					return rc;
				}
			}
	
			size = mRuningTaskQueue.size();
			for (int i = 0; i < size; i++) {
				DownloadTask task = mRuningTaskQueue.get(i);
				if(null == task || null == task.mBean) continue;
	
				if(bean.mUrl.equals(task.mBean.mUrl) && bean.mPath
	                    .equals(task.mBean.mPath)) {
					return rc;
				}
			}
			rc = false;
		}while(false);

		return rc;
	}
	/**
	 * Searches waiting, then running; failed tasks are not returned, which is why callers fall
	 * back to getExceptionTask.
	 */
	public DownloadTask getTask(long taskid) {
		int size = mWaitTaskQueue.size();
		for (int i = 0; i < size; i++) {
			DownloadTask task = mWaitTaskQueue.get(i);
			if (task != null && task.mBean.mTaskId == taskid) {
				return task;
			}
		}
		
		size = mRuningTaskQueue.size();
		for (int i = 0; i < size; i++) {
			DownloadTask task = mRuningTaskQueue.get(i);
			if (task != null && task.mBean.mTaskId == taskid) {
				return task;
			}
		}
		
		return null;
	}

	/**
	 * Stops and removes the first task with this id in each of the three lists. The break after
	 * each removal keeps the loop from indexing past the shortened list. Returns true even when
	 * nothing matched.
	 */
	public boolean remove(long taskid) {
		
		int size =  mRuningTaskQueue.size();
		for (int i = 0; i < size; i++) {
			DownloadTask task = mRuningTaskQueue.get(i);
			if (task != null && task.mBean.mTaskId == taskid) {
				task.stopTask();
				mRuningTaskQueue.remove(task);
				break;
			}
		}
		
		size = mWaitTaskQueue.size();
		for (int i = 0; i < size; i++) {
			DownloadTask task = mWaitTaskQueue.get(i);
			if (task != null && task.mBean.mTaskId == taskid) {
				task.stopTask();
				mWaitTaskQueue.remove(task);
				break;
			}
		}
		

		size = mExceptionQueue.size();
		for (int i = 0; i < size; i++) {
			DownloadTask task = mExceptionQueue.get(i);
			if (task != null && task.mBean.mTaskId == taskid) {
				task.stopTask();
				mExceptionQueue.remove(task);
				break;
			}
		}

		return true;
	}


	@Override
	public void onFinished(DownloadBean bean) {
		
		// Gives back the bytes onCheckSdcard added for this bean.
		mDownloadingSize = mDownloadingSize - bean.mTotleSize;

		int size = 0;
		bean.setDlState(5);
		// Removing before startNextTask frees the running slot that the next waiting task takes.
		remove(bean.mTaskId);
		mDownloadMgr.removeDownloadTaskById(bean.mTaskId);

		
		startNextTask();
		if(bean.mCallback != null) {
			size = bean.mCallback.size();
		}else {
			LogUtils.LOGW(TAG, "bean.mCallback:"+bean.mCallback);
		}
		
		for (int i = 0; i < size; i++) {
			if (bean.mCallback.get(i) != null) {
				try {
					bean.mCallback.get(i).onComplete(bean);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Callbacks are cleared after the completion call so none of them is called again for this
		// bean.
		if(bean.mCallback != null) {
			bean.mCallback.clear();
		}

		mDownloadMgr.getDownloadCompleteManager().addDownloadCompleteTask(bean);
		sendBroadcast(bean);

	}

	@Override
	public void onError(DownloadBean bean, int errId) {

		// Null is ignored here because onCheckSdcard and the tasks both route failures through
		// this method.
		if(null == bean) return;

		mDownloadingSize = mDownloadingSize - bean.mTotleSize;

		LogUtils.LOGD(TAG, "Quene onError errId:" + errId);
		
		DownloadTask task = getTask(bean.mTaskId);
		
		if(null != task && null != task.mBean) {
			task.mBean.setDlState(11);
		}

		if(null != bean) {
			bean.setDlState(11);
		}

		// The first error 7 on a task not yet checked marks it checked, deletes the file and
		// resumes once; a second error 7 finds mMd5Checked true and goes on to the branches below.
		if(task != null && errId == 7 && !task.mMd5Checked) {
			task.mMd5Checked = true;

			task.mRetryCount = 0;
			task.mBean.mReDownloadTimes = task.mRetryCount;
			task.deleteFile();
			task.resume("[DownloadQueue.onError1]");//立即重新下载
		}else if(task != null && task.mRetryCount < 0) {
			LogUtils.LOGD(TAG, "Quene onError retry");

			task.mRetryCount++;
			bean.mReDownloadTimes = task.mRetryCount;
			task.resume("[DownloadQueue.onError2]");//立即重新下载
		}else {
			// Final failure: remove stops the task and takes it out of its list, then it is parked
			// in the failed list where continue, pause-or-continue and restartAllTask can find it.
			if (task != null) {
			    task.mRetryCount = 0;
			    task.mBean.mReDownloadTimes = task.mRetryCount;
			    remove(bean.mTaskId);
			    //add to exception list
			    mExceptionQueue.add(task);
				
			}

			// Each callback receives the same ErrorDispatchResult; nothing here reads it
			// afterwards. Only RemoteException is caught in this loop.
			ErrorDispatchResult ret = new ErrorDispatchResult();
			bean.setDlState(11);
			int size = 0;
			if(bean.mCallback != null) {
				size = bean.mCallback.size();
			}else {
				LogUtils.LOGE(TAG, "bean.mCallback:"+bean.mCallback);
			}
			for (int i = 0; i < size; i++) {
				IDownloadCallback callback = bean.mCallback.get(i);
				if (callback != null) {
					try {
						callback.onException(bean, errId, ret);
						callback.onFail(bean);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			sendBroadcast(bean);
			// Fills the running slot the failed task gave up.
			startNextTask();
		}
	}

	@Override
	public void onUpdateProcess(DownloadBean bean) {
		//Save downloaded size.
		bean.saveDownloadSize(bean.mDownloadSize);

		// The size is saved on every call, but callbacks and the broadcast go out at most once per
		// 2000 ms. For example, updates at 0, 1500 and 2000 ms notify at 0 and 2000. The timestamp
		// is shared, so with several tasks only the bean whose update lands after the window is
		// reported.
		long ticktime = System.currentTimeMillis();
        if(ticktime - mPrevRefreshTime >= REFRESH_INTERVAL) {//控制callback通知粒度
            mPrevRefreshTime = ticktime;

        	int size = 0;
			if(bean.mCallback != null) {
				size = bean.mCallback.size();
			}else {
				LogUtils.LOGE(TAG, "bean.mCallback:"+bean.mCallback);
			}
        	for (int i = 0; i < size; i++) {
        		if (bean.mCallback.get(i) != null) {
        			try {
        				bean.mCallback.get(i).onUpdate(bean);
        			} catch (RemoteException e) {
        				e.printStackTrace();
        			}
        		}
        	}
			sendBroadcast(bean);
        }
		
	}

	@Override
	public void onStart(DownloadBean bean) {
		bean.setDlState(3);
		int size = 0;
		if(bean.mCallback != null) {
			size = bean.mCallback.size();
		}else {
			LogUtils.LOGE(TAG, "bean.mCallback:"+bean.mCallback);
		}
		
		for (int i = 0; i < size; i++) {
			if (bean.mCallback.get(i) != null) {
				try {
					bean.mCallback.get(i).onStart(bean);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		sendBroadcast(bean);
	}
	
	@Override
	public void onRestoreDownload(DownloadBean bean) {
		int size = 0;
		if(bean.mCallback != null) {
			size = bean.mCallback.size();
		}else {
			LogUtils.LOGE(TAG, "bean.mCallback:"+bean.mCallback);
		}
		
		for (int i = 0; i < size; i++) {
			if (bean.mCallback.get(i) != null) {
				try {
					bean.mCallback.get(i).onRestoreDownload(bean);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		sendBroadcast(bean);
	}

	@Override
	public void onPause(DownloadBean bean) {
		// Same state and callback method as onStop, but mDownloadingSize is not reduced here.
		bean.setDlState(7);
		int size = 0;
		if(bean.mCallback != null) {
			size = bean.mCallback.size();
		}else {
			LogUtils.LOGE(TAG, "bean.mCallback:"+bean.mCallback);
		}
		
		for (int i = 0; i < size; i++) {
			if (bean.mCallback.get(i) != null) {
				try {
					bean.mCallback.get(i).onStop(bean);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		sendBroadcast(bean);
	}

	@Override
	public void onResume(DownloadBean bean) {
		int size = 0;
		if(bean.mCallback != null) {
			size = bean.mCallback.size();
		}else {
			LogUtils.LOGE(TAG, "bean.mCallback:"+bean.mCallback);
		}
		
		for (int i = 0; i < size; i++) {
			if (bean.mCallback.get(i) != null) {
				try {
					bean.mCallback.get(i).onResume(bean);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		// Finds the task in any list; remove stops it and takes it out, then it is appended to
		// running. Unlike the other handlers this one sends no broadcast.
		DownloadTask task = getTask(bean.mTaskId);
		
		if(task == null) {
			task = getExceptionTask(bean.mTaskId);
		}
		
		if(task != null) {
			remove(bean.mTaskId);
			mRuningTaskQueue.add(task);
		}
	}

	@Override
	public void onWait(DownloadBean bean) {
		bean.setDlState(1);
		int size = 0;
		if(bean.mCallback != null) {
			size = bean.mCallback.size();
		}else {
			LogUtils.LOGE(TAG, "bean.mCallback:"+bean.mCallback);
		}
		
		for (int i = 0; i < size; i++) {
			if (bean.mCallback.get(i) != null) {
				try {
					bean.mCallback.get(i).onWait(bean);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		sendBroadcast(bean);
	}

	@Override
	public void onStop(DownloadBean bean) {
		// Stopping releases the bean's bytes from the pending total.
		mDownloadingSize = mDownloadingSize - bean.mTotleSize;
		bean.setDlState(7);
		int size = 0;
		if(bean.mCallback != null) {
			size = bean.mCallback.size();
		}else {
			LogUtils.LOGE(TAG, "bean.mCallback:"+bean.mCallback);
		}
		
		for (int i = 0; i < size; i++) {
			if (bean.mCallback.get(i) != null) {
				try {
					bean.mCallback.get(i).onStop(bean);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		sendBroadcast(bean);
	}

	// Fails the task with error 8 when the pending downloads plus a safety margin exceed the free SD space.
	@Override
	public boolean onCheckSdcard(DownloadBean bean) {

		// Returns true when the task has been failed for lack of space. The bean's size is added
		// and the bean recorded before the check. For example, with 100 MB free, 70 MB pending
		// plus the 20 MB margin passes, but 85 MB pending gives 105 MB, and onError(8) then
		// subtracts the bean's size again.
		long freesize = SPhoneHelper.getSDFreeSize();

		mDownloadingSize += bean.mTotleSize;
		// The subtractions elsewhere can push the total below zero; it is clamped before this
		// bean's check.
		if(mDownloadingSize < 0){
			mDownloadingSize = 0;
		}

		mDownloadMgr.addDownloadTask(bean);

		if(mDownloadingSize + SDCARED_WARNING_SIZE > freesize) {
			onError(bean, 8);
			return true;
		}

		return false;
	}

	public DownloadManager getDownloadManager(){
		return  mDownloadMgr;
	}

	/**
	 * Called when Wi-Fi connects. It walks the failed list backwards so remove(i) does not shift
	 * entries not yet visited. A task whose url and path are already waiting or running stays
	 * failed but still gets state 1 and this listener.
	 */
	public synchronized void restartAllTask() {
		LogUtils.LOGD(TAG, "UtilsDownloadQuene.restartAllTask");
        DownloadTask task;
        for (int i = mExceptionQueue.size() - 1; i >= 0; i--) {
            task = mExceptionQueue.get(i);
            task.mBean.setDlState(1);
            task.setListener(this);
            if (!isTaskExists(task.mBean)) {
                mExceptionQueue.remove(i);
                mWaitTaskQueue.add(task);
                if (mRuningTaskQueue.size() < MAX_DOWNLOAD_SIZE) {
                    startNextTask();
                }
            }
        }
    }

	/**
	 * Every event reaches local receivers as this action with the bean under UPDATE_DOWNLOAD_INFO.
	 */
	public void sendBroadcast(DownloadBean bean){
		Intent intent = new Intent("com.cmcm.multiaccount.appDownload");
		intent.putExtra("UPDATE_DOWNLOAD_INFO", bean); 
		LocalBroadcastUtil r=LocalBroadcastUtil.getInstance();
		r.sendBroadcast(intent);
	}
}
