/*
 * Decides when to upload stored report files and runs each upload on a background thread.
 * tryReport is the entry point and is also what the timer calls. runBatch uploads when
 * shouldReport passes and then arms a one-shot Timer whose task calls tryReport again, so
 * reporting repeats. batchRunning, guarded by runLock, allows one upload thread at a time, and
 * timer and timerTask are guarded by timerLock. initialize must run first, because until then
 * client is null and tryReport returns at once.
 */
package com.cmcm.support;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class BatchReporter {
	/**
	 * Milliseconds added to each computed timer delay, so the timer fires just after the interval
	 * has passed.
	 */
	public static int timeMargin = 5000;
	/**
	 * A directory holding this many files forces a batch before the WiFi interval has passed.
	 */
	public static int minFileCount = 30;

	private ReportClient client = null;
	private ReportControl control = null;
	private Uploader uploader = new Uploader();

	private BatchState batchState = null;
    private int productId = -1;
    private int channelId = 0;
    /**
     * Built by initialize as the app files directory plus the configured storage name, then passed
     * to each upload.
     */
    private String storagePath = null;
    private String publicKey = null;
	private volatile boolean batchRunning = false;
	private final Object runLock = new Object();
	private Context context = null;
	private Timer timer = null;
	private TimerTask timerTask = null;
	private final Object timerLock = new Object();

	/**
	 * Pairs a report file with the timestamp parsed from its name, so trimOldFiles can order files
	 * by age.
	 */
	public class PendingFile {
		private long timestamp;
		private File file;

		public PendingFile(long timestamp, File file)
		{
			this.timestamp = timestamp;
			this.file = file;
		}

		public long getTimestamp() { return timestamp; }
		public File getFile() { return file; }
	}
	/**
	 * Sorts ascending by timestamp, so a PriorityQueue using it returns the oldest file first.
	 */
	public static Comparator<PendingFile> ageComparator =  new Comparator<PendingFile>() {
		@Override
		public int compare(PendingFile pf1, PendingFile pf2) {
			return Long.compare(pf1.getTimestamp(), pf2.getTimestamp());
		}
	};

	public boolean initialize(final ReportClient client, Context context, ReportControl control,
							  String publicKey, BatchState batchState) {
		this.context = context;
		this.control = control;
		this.client = client;
		productId = control.getProductId();
		channelId = control.getChannelId();
		storagePath = context.getFilesDir().getAbsolutePath() + "/";
		storagePath += client.getConfig().getStorageName();
        this.publicKey = publicKey;
		this.batchState = batchState;
		return true;
	}

	public void tryReport() {
		if (client == null || !client.isEnabled())
			return;

		// A quick exit while an upload thread is alive; runBatch checks the flag again under the
		// lock before it starts a thread.
		synchronized (runLock) {
			if (batchRunning)
				return;
		}
		runBatch();
	}

	protected void runBatch() {
		// The batch time is recorded before the thread starts, so a tryReport that follows at once
		// sees a fresh batch and waits.
		if (shouldReport()) {
			synchronized (runLock) {
				if (!batchRunning) {
					if (batchState != null)
						batchState.setLastBatchTime(System.currentTimeMillis());
					startUploadThread();
				}
			}
			//Invalidate current timer if any
			cancelTimer();
		}
		// Set or refresh timer at the end of every run
		scheduleTimer();
	}

	private boolean shouldReport() {
		boolean report = true;
		long now = System.currentTimeMillis();
		long lastTs = now;
		if (batchState != null)
			lastTs = batchState.getLastBatchTime();
		// The WiFi interval is used here whatever the network type. Example: interval 60000, last
		// batch 10000 ms ago, priority 0 has 12 files and priority 1 has 30, so the second count
		// reaches 30 and a batch runs. With no batchState the elapsed time is 0, so only the file
		// counts can trigger a batch.
		if (now - lastTs < client.getConfig().getWifiIntervalMs()) {
			for (int prio = 0; prio < 2; prio++) {
				if (ReportFiles.countFiles(context, prio,
                        client.getConfig().getDirName()) >= minFileCount)
					return report;
			}
			report = false;
		}
		return report;
	}

	private void scheduleTimer() {
		// While timer is non-null nothing is rescheduled; only cancelTimer clears it, and runBatch
		// calls that only after shouldReport passes. The unlocked check is repeated under
		// timerLock.
		if (timer != null)
			return;
		long delay = computeDelay();
		// A delay of -1 means the network is neither WiFi nor 2G/3G/4G, so no timer is armed.
		if (delay >= 0) {
			synchronized (timerLock) {
				if (timer != null)
					return;
				timer = new Timer();
				timerTask = new TimerTask() {
					@Override
					public void run() {
						tryReport();
					}
				};
				timer.schedule(timerTask, delay);
			}
		}
	}

	//Returns -1 if no timer should be scheduled
	private long computeDelay() {
		// Example: mobile interval 60000 ms, last batch 20000 ms ago, remaining = 60000 - 20000 +
		// 5000 = 45000. An overdue batch waits one full interval rather than firing at once.
		// Like shouldReport, a missing batchState counts as a batch run just now.
		long delay = -1;
		int netType = NetworkUtils.getNetworkType(context);
		// 2: WiFi; 4, 8, 16: 2G, 3G, 4G
		if (netType == 2)
			delay = client.getConfig().getWifiIntervalMs();
		else if (netType == 4 || netType == 8
				|| netType == 16) {
			delay = client.getConfig().getMobileIntervalMs();
		} else
			return delay;
		long now = System.currentTimeMillis();
		long lastTs = now;
		if (batchState != null)
			lastTs = batchState.getLastBatchTime();
		long remaining = delay - (now - lastTs) + timeMargin;
		if (remaining <= 0)
			remaining = delay;
		return remaining;
	}

	/**
	 * Cancels the pending task and the Timer thread and clears both fields, so the next
	 * scheduleTimer can create a new timer.
	 */
	private void cancelTimer() {
		if (ReportFiles.debug)
			Log.d("KSupport", "clear batch timer");
		synchronized (timerLock) {
			if (null != timerTask) {
				timerTask.cancel();
				timerTask = null;
			}
			if (timer != null) {
				timer.purge();
				timer.cancel();
				timer = null;
			}
		}
	}

    private String getUploadUrl(int priority) {
	    if (control == null)
	        return null;
	    return control.getUrl(priority);
    }

	/**
	 * batchRunning is set before the thread starts and cleared in its finally block, so any exit,
	 * including an early return, allows the next batch.
	 */
	private void startUploadThread() {
		synchronized (runLock) {
			batchRunning = true;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					Uploader.log(" BATCH REPORTER STARTED ........");
					for (int prio = 0; prio < 2; prio++) {
						// Trimming runs for each priority that is reached, even when a non-WiFi
						// network skips its upload.
						trimOldFiles(prio);
						// Priority 0 is always sent, the others only over WiFi
						if (prio == 0
								|| NetworkUtils.isWifiConnected(context)) {
							File dir = ReportFiles
									.getDir(context, prio, client.getConfig().getDirName());
							if (null == dir)
								continue;
							File[] files = dir.listFiles();

							if (null == files || 0 == files.length)
								continue;
							Uploader.log(" -> ICH DIR : " + dir.getAbsolutePath());
							int result = -1;
							if (client != null && client.isEnabled()) {
								if (client.isTestMode()) {
									result = uploader.upload("http://203.0.113.10/c/", files,
											control.getSecretKey(), publicKey, productId, storagePath,
											channelId, client.getKey());
								} else {
                                    result = uploader.upload(getUploadUrl(prio), files,
                                            control.getSecretKey(), publicKey, productId,
                                            storagePath, channelId, client.getKey());
                                }
                            }
							// A result of -1, which is also what a disabled client leaves, stops
							// the remaining priorities for this batch.
							if (result == -1)
								return;
						}
					}
				} finally {
					synchronized (runLock) {
						batchRunning = false;
					}
				}
			}
		}.start();

	}

	void trimOldFiles(int priority) {
		File dir = ReportFiles.getDir(context, priority, client.getConfig().getDirName());
		if (null == dir)
			return;
		File[] files = dir.listFiles();
		// Runs only when the directory holds at least batchSize entries. Example: batchSize 50,
		// trimCount 10, 55 files, so the 10 oldest are deleted and 45 remain.
		if (files != null && files.length >= client.getConfig().getBatchSize()) {
			Queue<PendingFile> pending = new PriorityQueue<PendingFile>(
					client.getConfig().getBatchSize(), ageComparator);
			for (File f : files) {
				// Only regular files are queued, so subdirectories are never deleted.
				if (f.isFile()) {
					pending.add(new PendingFile(Uploader.parseTimestamp(f.getName()), f));
				}
			}
			for (int trim = client.getConfig().getTrimCount(); trim > 0; trim--) {
				PendingFile oldest = pending.poll();
				// The loop stops early when fewer files than trimCount were queued.
				if (oldest != null) {
					oldest.getFile().delete();
				} else
					break;
			}
		}
	}
}
