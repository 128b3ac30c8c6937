/*
 * Runs AsyncTask subclasses on one shared, lazily built pool of low-priority threads instead of
 * the default executor. A subclass calls executeDependSDK in place of execute; the first call
 * builds the pool, and later tasks of any subclass reuse it.
 */
package com.cymeto.gps_dispatch.utils;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ImageLoadMultiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final int KEEP_ALIVE = 10;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT + 3;
    /**
     * Bounded at 1024 waiting tasks; once full and at the maximum thread count, further
     * submissions are rejected by the executor's default policy.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(1024);

    /**
     * 兼容3.0的线程池
     */
    private static Executor mTHREAD_POOL_EXECUTOR = null;

    /**
     * 优化图片加载多任务
     */
    public void executeDependSDK(Params... params) {

        if (mTHREAD_POOL_EXECUTOR == null) {
            initThreadPool();
        }

        // Below Honeycomb the task is never started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.executeOnExecutor(mTHREAD_POOL_EXECUTOR, params);
        }
    }

    private static void initThreadPool() {

        // With 4 processors this gives 5 core threads and up to 7; extra threads start only after
        // the queue is full and exit after 10 idle seconds.
        mTHREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, sPoolWorkQueue, new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {

                // Threads are named "MultiTask #1", "MultiTask #2" and so on, counting across the
                // whole pool.
                Thread thread = new Thread(r, "MultiTask #" + mCount.getAndIncrement());
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
    }
}
