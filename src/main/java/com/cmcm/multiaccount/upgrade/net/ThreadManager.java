/*
 * Keeps one shared ThreadManager with two thread pools: a BL pool whose work queue holds at most
 * four tasks, and a picture pool with an unbounded queue. Both pools use one thread factory, which
 * names threads "MoreAsyncTask #n" from a single counter. executeBL and executePicture rebuild
 * their pool if it is null or shut down, reusing the same queue object. close shuts both pools
 * down and empties their queues.
 */
package com.cmcm.multiaccount.upgrade.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager
{

	private static final int CORE_POOL_SIZE = 4;
	private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE * 16;
	/**
	 * Idle threads above the core count are let go after one second.
	 */
	private static final int KEEP_ALIVE = 1;

	private static ThreadManager instance = null;

	private ThreadFactory sThreadFactory = new ThreadFactory()
	{
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r)
		{
			return new Thread(r, "MoreAsyncTask #" + mCount.getAndIncrement());
		}
	};

	private BlockingQueue<Runnable> sBlPoolWorkQueue = null;
	public ThreadPoolExecutor BL_THREAD_POOL_EXECUTOR = null;

	private BlockingQueue<Runnable> sPicturePoolWorkQueue = null;
	public ThreadPoolExecutor PICTURE_THREAD_POOL_EXECUTOR = null;

	public ThreadManager()
	{
		// Once 4 core threads are busy and 4 tasks are queued, ThreadPoolExecutor adds threads up
		// to 64. For example, at 64 threads plus 4 queued, the 69th task is rejected with
		// RejectedExecutionException under the default policy.
		sBlPoolWorkQueue = new LinkedBlockingQueue<Runnable>(CORE_POOL_SIZE);
		BL_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sBlPoolWorkQueue, sThreadFactory);


		// Because this queue has no bound, ThreadPoolExecutor never starts more than the 4 core
		// threads for pictures.
		sPicturePoolWorkQueue = new LinkedBlockingQueue<Runnable>();
		PICTURE_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPicturePoolWorkQueue, sThreadFactory);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ThreadManager getInstance()
	{
		if (instance == null)
		{
			instance = new ThreadManager();
		}
		return instance;
	}
	

	public synchronized void executeBL(Runnable r)
	{
		// After close sets the pool to null, the next call builds a new pool on the cleared queue.
		if (BL_THREAD_POOL_EXECUTOR == null || BL_THREAD_POOL_EXECUTOR.isShutdown())
		{
			BL_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sBlPoolWorkQueue, sThreadFactory);
		}
		BL_THREAD_POOL_EXECUTOR.execute(r);
	}

	public synchronized void executePicture(Runnable r)
	{
		if (PICTURE_THREAD_POOL_EXECUTOR == null || PICTURE_THREAD_POOL_EXECUTOR.isShutdown())
		{
			PICTURE_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPicturePoolWorkQueue, sThreadFactory);
		}
		PICTURE_THREAD_POOL_EXECUTOR.execute(r);
	}

	private void closeBL()
	{
		if (BL_THREAD_POOL_EXECUTOR != null)
		{
			// shutdownNow interrupts running tasks and returns the pending ones, which are dropped
			// here; the queue is then cleared.
			BL_THREAD_POOL_EXECUTOR.shutdownNow();
			BL_THREAD_POOL_EXECUTOR = null;
		}
		if (sBlPoolWorkQueue != null)
		{
			sBlPoolWorkQueue.clear();
		}
	}

	private void closePicture()
	{
		if (PICTURE_THREAD_POOL_EXECUTOR != null)
		{
			PICTURE_THREAD_POOL_EXECUTOR.shutdownNow();
			PICTURE_THREAD_POOL_EXECUTOR = null;
		}
		if (sPicturePoolWorkQueue != null)
		{
			sPicturePoolWorkQueue.clear();
		}
	}

	/**
	 * Synchronized with the execute methods, so no task is submitted midway through a close on
	 * this instance.
	 */
	public synchronized void close()
	{
		closeBL();
		closePicture();

	}

}
