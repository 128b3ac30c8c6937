/*
 * AsyncTask base whose tasks run on one thread pool shared by all subclasses, built lazily the
 * first time any instance calls executeDependSDK. The pool is sized from the processor count and
 * feeds a bounded shared queue.
 */
package com.util;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 多线程任务
 * 
 */
public abstract class MultiTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

	// 核心线程数
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;

	/**
	 * On a 4-core device this gives 5 core threads and at most 7 in all.
	 */
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT + 3;

	/**
	 * Seconds an idle thread above the core count waits before it ends.
	 */
	private static final int KEEP_ALIVE = 10;

	/**
	 * Extra threads beyond the core count start only once these 1024 slots are full.
	 */
	private final static BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(
			1024);

	private static Executor mTHREAD_POOL_EXECUTOR = null;

	public void executeDependSDK(Params... params) {

		if (mTHREAD_POOL_EXECUTOR == null) {
			initThreadPool();
		}

		// Below SDK level 11 neither branch runs, so the task is never started.
		if (Build.VERSION.SDK_INT >= 11) {
			super.executeOnExecutor(mTHREAD_POOL_EXECUTOR, params);
		}

	}

	private static void initThreadPool() {

		mTHREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
				MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
				sPoolWorkQueue, new ThreadFactory() {
					// Starts at 1, so threads are named "MultiTask #1", "#2", and so on.
					private final AtomicInteger mCount = new AtomicInteger(1);

					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "MultiTask #"
								+ mCount.getAndIncrement());
						thread.setPriority(Thread.MIN_PRIORITY);
						return thread;
					}
				});
	}

}
