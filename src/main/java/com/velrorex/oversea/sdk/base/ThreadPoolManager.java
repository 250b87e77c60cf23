/*
 * Runs submitted tasks on one process-wide cached thread pool held by an eagerly created
 * singleton.
 */
package com.velrorex.oversea.sdk.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {

    //构造线程池
    private static final ThreadPoolManager manager = new ThreadPoolManager();
    private ExecutorService service;

    private ThreadPoolManager() {
        // A cached pool reuses idle threads and starts new ones as needed, so each task begins at
        // once.
        service = Executors.newCachedThreadPool();
    }

    public static ThreadPoolManager getInstance() {
        return manager;
    }

    public void addTask(Runnable runnable) {
        service.execute(runnable);
    }



}
