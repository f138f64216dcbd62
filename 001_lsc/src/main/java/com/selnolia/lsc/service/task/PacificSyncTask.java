/*
 * Timer-driven job that hands a connection test through SyncUrlManager to its own single-thread
 * executor, so the timer thread does not wait on the network. The pool has one worker, a one-slot
 * queue and a discard policy, so at most one test runs and one waits; ticks arriving while both
 * are taken are dropped silently.
 */
package com.selnolia.lsc.service.task;

import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.selnolia.lsc.service.pacific.SyncUrlManager;

public class PacificSyncTask extends TimerTask {
    
    private final Logger logger = LogManager.getLogger(PacificSyncTask.class);
    
    /**
     * With core and max size 1, ArrayBlockingQueue(1) and DiscardPolicy: if a test is still
     * running and another is queued, a third execute call is discarded without an exception, so
     * the catch below does not see it.
     */
    private ThreadPoolExecutor   executor    = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardPolicy());
    private SyncRunnable         syncRunnable = new SyncRunnable();
    
    /**
     * Sync Runnable
     */
    class SyncRunnable implements Runnable {
        
        public void run() {
            SyncUrlManager.getInstance().testConnection();
        }
    }
    
    public void run() {
        Thread.currentThread().setName(this.getClass().getSimpleName());
        
        try {
            executor.execute(syncRunnable);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
