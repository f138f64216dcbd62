/*
 * Runs background jobs on a fixed pool of daemon threads, sized by lsc.download.max_concurrent
 * (default 2, at least 1), and purges expired tasks on a daemon scheduler, first after 60 seconds
 * and then every 600 seconds. submit stores a RunningTask handle under the job ID. The worker
 * marks the handle started, runs BgTaskWorker and removes its own handle when it ends. cancel,
 * markSending and removeIfNotStarted read and change the handle under runningLock, so starting,
 * sending and cancellation are decided one at a time. shutdown stops both executors and clears the
 * singleton, so a later instance() call builds a fresh engine.
 */
package com.selnolia.lsc.web.log;

import com.selnolia.lsc.db.bgtask.service.BgTaskMgmtService;
import com.selnolia.lsc.db.bgtask.vo.BgTaskVO;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * バックグラウンドタスク実行エンジン（シングルインスタンス）.
 *
 * <p>同時実行数を制限するスレッドプールと、期限切れタスクの成果物を定期削除する
 * パージスケジューラを管理する。</p>
 */
public class BgTaskEngine {

    /** ロガー */
    private static final Logger logger = LogManager.getLogger(BgTaskEngine.class);
    /** エンジンインスタンス */
    private static volatile BgTaskEngine instance = null;
    /** 重い処理のスレッドプール */
    private final ExecutorService executor;
    /** パージ用スケジューラ（一定間隔で起動） */
    private final ScheduledExecutorService scheduler;
    /** 実行中（ワーカー走行中）ジョブのハンドルマップ（キャンセル制御・二重実行防止用） */
    private final Map<String, RunningTask> running = new ConcurrentHashMap<String, RunningTask>();
    /** 実行中マップ登録/解除の直列化ロック（submitとcancelの競合防止） */
    private final Object runningLock = new Object();


    /**
     * 実行中ジョブの制御ハンドル.
     * ワーカー開始済みかと、ファイル送信（HTTPレスポンス出力）中かを保持する。
     * cancelは送信中では拒否する。
     */
    private static class RunningTask {
        /** ワーカーのFuture（cancel用） */
        volatile Future<?> future;
        /** ワーカー開始済みか（キューイング中の強制解除可否判定用） */
        final AtomicBoolean started = new AtomicBoolean(false);
        /** ダウンロードのファイル送信中か */
        final AtomicBoolean sending = new AtomicBoolean(false);
    }


    /**
     * エンジンインスタンスを取得する.
     *
     * @return エンジンインスタンス
     */
    public static BgTaskEngine instance() {
        // Double-checked locking that relies on the volatile instance field, so only one engine
        // and one set of pools is created.
        if (instance == null) {
            synchronized (BgTaskEngine.class) {
                if (instance == null) {
                    instance = new BgTaskEngine();
                }
            }
        }
        return instance;
    }


    /**
     * エンジンを停止する.
     * アプリケーションの終了時に呼び出す。
     */
    public static void shutdown() {
        synchronized (BgTaskEngine.class) {
            if (instance != null) {
                // shutdownNow interrupts running workers and drops queued jobs. Each executor is
                // then given up to 5 seconds to finish.
                instance.executor.shutdownNow();
                instance.scheduler.shutdownNow();
                try {
                    instance.executor.awaitTermination(5, TimeUnit.SECONDS);
                    instance.scheduler.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
                // Clearing the field lets a later instance() call start new pools instead of
                // returning a stopped engine.
                instance = null;
            }
        }
    }


    /**
     * コンストラクタ.
     * スレッドプールと、600秒間隔のパージスケジューラを起動する。
     */
    private BgTaskEngine() {
        // Math.max keeps the pool size at least 1 even if the setting is 0 or negative.
        int maxConcurrent = Math.max(1, ApplicationConfigUtil.getIntValue("lsc.download.max_concurrent", 2));

        ThreadFactory workerFactory = new ThreadFactory() {
            private int count = 0;
            @Override
            public Thread newThread(Runnable r) {
                // Worker threads are named bgtask-worker-1, -2 and so on, in creation order.
                Thread t = new Thread(r, "bgtask-worker-" + (++count));
                // Daemon threads do not keep the JVM alive at exit.
                t.setDaemon(true);
                return t;
            }
        };
        this.executor = Executors.newFixedThreadPool(maxConcurrent, workerFactory);

        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "bgtask-purge");
                t.setDaemon(true);
                return t;
            }
        });
        //履歴削除処理（起動60秒後に実行→600秒毎）
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // purgeExpired catches every exception itself. This matters because an exception
                // escaping a fixed-rate task cancels all of its later runs.
                purgeExpired();
            }
        }, 60L, 600L, TimeUnit.SECONDS);
    }


    /**
     * タスクをプールに投入する.
     *
     * @param jobId ジョブID
     */
    public void submit(String jobId) {
        // The handle is put in the map while still holding the lock. The worker's first step waits
        // for the same lock, so it cannot mark itself started or remove its handle before the
        // handle is registered.
        synchronized (runningLock) {
            final RunningTask handle = new RunningTask();
            Future<?> future = executor.submit(new Runnable() {
                @Override
                public void run() {
                    // 強制完了試行（removeIfNotStarted）との原子化のため、
                    // started通知とmarkSending取得を同一ロックで排他する
                    synchronized (runningLock) {
                        // Setting started under the lock makes removeIfNotStarted either see a
                        // queued job it may remove or a started job it must leave alone.
                        handle.started.set(true);
                    }
                    try {
                        new BgTaskWorker(jobId).run();
                    } finally {
                        synchronized (runningLock) {
                            // The two-argument remove deletes only this run's handle, not a newer
                            // handle stored by a later submit of the same job ID.
                            running.remove(jobId, handle);
                        }
                    }
                }
            });
            handle.future = future;
            running.put(jobId, handle);
        }
    }


    /**
     * 実行中タスクをキャンセルする.
     * ファイル送信中は即時キャンセル不可とし、falseを返す。
     * 送信完了/例外終了後はワーカーのfinallyで解除される。
     *
     * @param jobId ジョブID
     * @return true=キャンセル要求済み, false=ファイル送信中につき拒否
     */
    public boolean cancel(String jobId) {
        synchronized (runningLock) {
            // ワーカー開始済み(started)かに関わらずcancelを受け付ける。
            RunningTask handle = running.get(jobId);
            // A job that is not in the map is already finished or never queued, so cancellation is
            // reported as done.
            if (handle == null) {
                return true;
            }
            // ファイル送信（HTTPレスポンス出力）中は即時キャンセル不可とする。
            if (handle.sending.get()) {
                return false;
            }
            // Passing true interrupts a running worker. A queued job is kept from starting at all.
            handle.future.cancel(true);
            if ( ! handle.started.get()) {
                // ワーカー開始前のキューイング中はfinallyが発火しないため即時解除
                running.remove(jobId, handle);
            }
            return true;
        }
    }


    /**
     * ダウンロードのファイル送信開始を登録・試行する.
     * submitのstarted通知とのレースをロック排他で解消し、原子的に判定する。
     * キャンセル要求済み(cancelled)または割り込み状態の場合は送信を開始させない。
     *
     * @param jobId ジョブID
     * @return true=送信開始可、false=キャンセル要求済み/割り込み済みで送信不可
     */
    public boolean markSending(String jobId) {
        synchronized (runningLock) {
            RunningTask handle = running.get(jobId);
            // The check and the set happen under one lock. A cancel either sees sending=true and
            // refuses, or cancels first so that this check sees isCancelled. The interrupt check
            // applies to the calling thread.
            if (handle == null || handle.future.isCancelled() || Thread.currentThread().isInterrupted()) {
                return false;
            }
            handle.sending.set(true);
            return true;
        }
    }


    /**
     * 指定ジョブが実行中かを判定する.
     *
     * @param jobId ジョブID
     * @return true=実行中
     */
    public boolean isRunning(String jobId) {
        // This reads the map without the lock and is true for both queued and running jobs.
        return running.containsKey(jobId);
    }


    /**
     * 投入済みだが未開始のジョブを解除する（削除/再実行のレース防止用）.
     *
     * @param jobId ジョブID
     * @return true=解除済み（または存在しない）、false=既に開始していて解除不可
     */
    public boolean removeIfNotStarted(String jobId) {
        synchronized (runningLock) {
            RunningTask handle = running.get(jobId);
            if (handle == null) {
                return true;
            }
            // A started worker cannot be removed. The caller must wait until it ends.
            if (handle.started.get()) {
                return false;
            }
            // Cancelling before removing stops the queued job from running after its handle is
            // gone.
            handle.future.cancel(true);
            running.remove(jobId, handle);
            return true;
        }
    }


    /**
     * パージ処理.
     * 一定間隔で実行され、期限切れタスクの成果ディレクトリとレコードを削除する。
     */
    private void purgeExpired() {
        try {
            // A fresh service is created on each run, independent of any controller.
            BgTaskMgmtService service = new BgTaskMgmtService();

            for (BgTaskVO vo : service.selectPurgeTargets()) {
                // Each task has its own try, so one failure does not stop the others from being
                // purged.
                try {
                    if (vo.getResultDir() != null && vo.getResultDir().length() > 0) {
                        // The directory is removed before the row. If removal throws, the row is
                        // kept.
                        FileUtils.deleteDirectory(new File(vo.getResultDir()));
                    }
                    service.deleteTask(vo.getJobId());
                    logger.info("bgtask purged. jobId={}", vo.getJobId());
                } catch (Exception e) {
                    logger.error("bgtask purge failed. jobId={}", vo.getJobId(), e);
                }
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
