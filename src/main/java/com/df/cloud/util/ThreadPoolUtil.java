/*
 * Lazily creates one shared holder of a fixed three-thread pool. Tasks beyond three running at
 * once wait in the pool's queue.
 */
package com.df.cloud.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共用的后台线程池（语音播报等）。
 */
public class ThreadPoolUtil {
    private static ThreadPoolUtil instance;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Synchronized so that concurrent first calls cannot create two pools.
     */
    public static synchronized ThreadPoolUtil getInstance() {
        if (instance == null) {
            instance = new ThreadPoolUtil();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
