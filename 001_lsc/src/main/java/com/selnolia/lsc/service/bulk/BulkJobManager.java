/*
 * Holds the state of the one bulk device job that a server JVM runs at a time, and runs its worker
 * on a single daemon thread. A caller claims the job with start, startCheck or tryAcquire, which
 * set active, and only then may submit a worker; reset is the only method that clears active
 * again. While a job runs, progress, status and the failed-file name are updated through the
 * setters and addCheckProgress, and screens read everything through toSummary. restore reloads an
 * interrupted job's fields for display without claiming it, and stop cancels the worker and shuts
 * the pool down permanently.
 */
package com.selnolia.lsc.service.bulk;

import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *  一括登録 - 機器 : 実行ジョブ状態管理（サーバJVM単一）
 */
public class BulkJobManager {

	/** 一括登録ジョブのステータス */
	public enum JobStatus {
		/** 一括登録 初期状態・解除時 */
		IDLE,
		/** 一括登録 処理中 */
		REGISTERING,
		/** 一括登録 登録完了 */
		DONE,
		/** 一括登録 一部エラー */
		PARTIAL_SUCCESS,
		/** 一括登録 全件異常終了 */
		FAILED,
		/** 一括登録 実行エラー */
		ERROR,
		/** 一括登録（チェックのみ） 処理中 */
		CHECKING,
		/** 一括登録（チェックのみ）チェック完了 */
		CHECK_DONE,
		/** 一括登録（チェックのみ）チェックエラー */
		CHECK_ERROR,
		/** キャンセル */
		CANCEL;
	}

	/** bulk-worker 作業スレッドの連番（スレッドダンプでの識別用） */
	private static final AtomicInteger threadCounter = new AtomicInteger();
	/** ワーカースレッドのコア数 */
	private static final int WORKER_CORE_THREADS = 1;
	/** ワーカースレッドの最大数（最大同時実行数 = 1） */
	private static final int WORKER_MAX_THREADS = 1;
	/** アイドル時のワーカースレッド生存時間（秒）。アイドル後は自動的にスレッドが終了する */
	private static final int WORKER_IDLE_SECONDS = 60;
	/** シングルトンインスタンス */
	private static final BulkJobManager INSTANCE = new BulkJobManager();

	/** サーバJVM単一のシングルトンインスタンスを取得 */
	public static BulkJobManager getInstance() {
		return INSTANCE;
	}

	/** 処理実行中かどうか */
	private volatile boolean active = false;
	/** 実行ユーザー名 */
	private String executorName = "";
	/** アップロードされたCSVファイル名 */
	private String fileName = "";
	/** 処理対象件数 */
	private volatile int total = 0;
	/** 登録処理の進捗件数 */
	private volatile int registrationProgress = 0;
	/** チェック処理の進捗件数 */
	private volatile int checkProgress = 0;
	/** 現在のステータス */
	private volatile JobStatus status = JobStatus.IDLE;
	/** Execステージで受け付けたCSVファイル名 */
	private String execFileName = "";
	/** エラー出力CSVファイル名 */
	private volatile String failedFileName = "";
	/** 処理開始時刻（エポックミリ秒） */
	private long startedAt = 0L;
	/** 復元された処理か */
	private boolean restored = false;

	/** 一括登録ジョブの作業スレッドプール（最大同時実行数 = 1） */
	private final ThreadPoolExecutor workerExecutor = createExecutor();
	/** 実行中（または未完了）の一括登録ジョブ作業タスク（アイドル時はnull） */
	private FutureTask<Void> currentTask;

	private BulkJobManager() {
	}

	/** 作業スレッドをアイドル {@value #WORKER_IDLE_SECONDS} 秒で回収するワーカースレッドプールを生成する */
	private static ThreadPoolExecutor createExecutor() {
		// Daemon threads do not keep the JVM alive, and the numbered name identifies the worker
		// while it is idle.
		ThreadFactory threadFactory = new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "bulk-worker-" + threadCounter.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		};
		// One thread plus a one-slot queue with AbortPolicy rejects any task beyond those two.
		// allowCoreThreadTimeOut lets even the core thread exit after 60 idle seconds, so no
		// thread remains between jobs.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(WORKER_CORE_THREADS, WORKER_MAX_THREADS,
				WORKER_IDLE_SECONDS, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
				threadFactory, new ThreadPoolExecutor.AbortPolicy());
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/**
	 * 一括登録ジョブの実行を作業スレッドにより非同期で開始する
	 * @param workerName 作業スレッドに一時的に設定するスレッド名。処理終了時に元の名称へ復元される
	 * @param worker 実行する一括登録ジョブの本体
	 */
	public synchronized void submit(String workerName, final Runnable worker) {
		// The caller must already have claimed the job with start, startCheck or tryAcquire;
		// submit does not claim it itself.
		if (!active) {
			throw new IllegalStateException(GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"));
		}
		if (worker == null) {
			throw new IllegalArgumentException(GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"));
		}
		// 前回のワーカーが未完了の場合は開始しない
		if (currentTask != null && !currentTask.isDone()) {
			throw new IllegalStateException(GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"));
		}
		// After stop the pool is shut down for good, so every later submit fails here.
		if (workerExecutor.isShutdown()) {
			throw new IllegalStateException(GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"));
		}
		// The thread carries workerName while the worker runs and gets its old name back in
		// finally, even when the worker throws. The FutureTask keeps any such exception and
		// nothing in this class calls get.
		FutureTask<Void> workerTask = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() {
				Thread currentThread = Thread.currentThread();
				String originalThreadName = currentThread.getName();
				currentThread.setName(workerName);
				try {
					worker.run();
				} finally {
					currentThread.setName(originalThreadName);
				}
				return null;
			}
		}) {
			// done runs once the task completes, throws or is cancelled, on the thread that
			// finishes it.
			@Override
			protected void done() {
				// 処理完了時に作業タスクの参照を回収する（次回の開始可否判定に利用）
				onWorkerDone(this);
			}
		};
		currentTask = workerTask;
		try {
			// Because submit holds the lock, a worker that finishes at once waits in onWorkerDone
			// until currentTask is set and submit returns.
			workerExecutor.execute(workerTask);
		} catch (RuntimeException e) {
			// 状態を初期化する
			currentTask = null;
			// On rejection the claim taken by start is released through reset, so the job does not
			// stay active with no worker.
			this.reset();
			throw new IllegalStateException(GlobalMessageSourceAccessor.instance().getMessage("lsc.bulk.device.process.fail"), e);
		}
	}

	/** 作業スレッドの処理完了時に作業タスクの参照を回収する */
	private synchronized void onWorkerDone(FutureTask<Void> completedWorker) {
		// The identity check keeps a late callback from an older task from clearing the reference
		// to a newer one.
		if (currentTask == completedWorker) {
			currentTask = null;
		}
	}

	/**
	 * 実行中の作業タスクを中断し、ワーカースレッドプールを終了して、作業スレッドの完了を最大5秒待機する
	 */
	public void stop() {
		synchronized (this) {
			if (currentTask != null) {
				// cancel(true) interrupts the worker thread, which the CSV parse loop notices
				// through its interrupt check.
				currentTask.cancel(true);
			}
			workerExecutor.shutdownNow();
		}
		// 作業スレッドの完了を待機する
		try {
			// The wait happens outside the lock because the worker's done callback needs this
			// monitor in onWorkerDone. Holding the lock would keep the thread from finishing until
			// the 5 seconds ran out. If the waiting thread is interrupted, the wait ends and the
			// interrupt flag is set again.
			workerExecutor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 新しい処理を開始する
	 * @param execFileName Execステージで受け付けたCSVファイル名
	 * @return 開始できたらtrue、既に処理中ならfalse
	 */
	public synchronized boolean start(String executor, String fileName, String execFileName, int total) {
		// Returns false without touching any field, so a second caller cannot overwrite a running
		// job's state.
		if (active) {
			return false;
		}
		this.active = true;
		this.executorName = executor;
		this.fileName = fileName;
		this.total = total;
		this.registrationProgress = 0;
		this.checkProgress = 0;
		this.status = JobStatus.REGISTERING;
		this.execFileName = execFileName;
		this.failedFileName = "";
		this.startedAt = System.currentTimeMillis();
		this.restored = false;
		return true;
	}

	/**
	 * 新しい「チェックのみ」処理を開始する
	 * @return 開始できたらtrue、既に処理中ならfalse
	 */
	public synchronized boolean startCheck(String executor, String fileName, String execFileName, int total) {
		if (active) {
			return false;
		}
		// Same as start except the status begins as CHECKING, which makes toSummary report check
		// progress as "done".
		this.active = true;
		this.executorName = executor;
		this.fileName = fileName;
		this.total = total;
		this.registrationProgress = 0;
		this.checkProgress = 0;
		this.status = JobStatus.CHECKING;
		this.execFileName = execFileName;
		this.failedFileName = "";
		this.startedAt = System.currentTimeMillis();
		this.restored = false;
		return true;
	}

	/**
	 * 処理中フラグのみを取得する
	 * @return 取得できたらtrue、既に処理中ならfalse
	 */
	public synchronized boolean tryAcquire() {
		if (active) {
			return false;
		}
		// Only the flag is claimed; every other field keeps its previous or restored value until
		// start, startCheck or reset changes it.
		this.active = true;
		return true;
	}

	/**
	 * 中断された処理を状態のみ復元する（処理自体は実行しない）
	 */
	public synchronized void restore(String executor, String fileName, String execFileName, String failedFileName, int total, int progress, int checkProgress, JobStatus status) {
		if (active) {
			// 既に処理中の場合は復元しない
			return;
		}
		// restore never sets active, so a restored job can still be claimed by start, startCheck
		// or tryAcquire; startedAt 0 means no start time is known.
		this.executorName = (executor != null) ? executor : "";
		this.fileName = (fileName != null) ? fileName : "";
		this.execFileName = (execFileName != null) ? execFileName : "";
		this.failedFileName = (failedFileName != null) ? failedFileName : "";
		this.total = total;
		this.registrationProgress = progress;
		this.checkProgress = checkProgress;
		this.status = status;
		this.startedAt = 0L;
		this.restored = true;
	}

	/** 処理状態をIDLE（未実行）に戻す */
	public synchronized void reset() {
		this.active = false;
		this.executorName = "";
		this.fileName = "";
		this.total = 0;
		this.registrationProgress = 0;
		this.checkProgress = 0;
		this.status = JobStatus.IDLE;
		this.execFileName = "";
		this.failedFileName = "";
		this.startedAt = 0L;
		this.restored = false;
	}

	/** 進捗更新 : 登録処理用 */
	public void setProgress(int registrationProgress) {
		this.registrationProgress = registrationProgress;
	}

	/** 進捗更新 : チェック処理用 */
	public void setCheckProgress(int checkProgress) {
		this.checkProgress = checkProgress;
	}

	/** チェック進捗を加算する */
	public void addCheckProgress(int check) {
		// Adds to the current value; parseRows calls it with 1 for each row whose length differs
		// from the header.
		this.checkProgress = checkProgress + check;
	}

	/** 処理中かどうか */
	public boolean isActive() {
		return active;
	}

	/** 処理ステータス設定 */
	public void setStatus(JobStatus status) {
		this.status = status;
	}

	/** 登録処理の進捗からステータスを導出する */
	public synchronized JobStatus deriveStatus() {
		// Example: total 10 with progress 10 gives DONE and progress 9 gives REGISTERING; with
		// total 0 the result is DONE at once.
		return (registrationProgress >= total) ? JobStatus.DONE : JobStatus.REGISTERING;
	}

	/**
	 * 指定ステータスが登録処理の終了状態（DONE / PARTIAL_SUCCESS / FAILED / ERROR）かを判定する。
	 * @param status 判定対象のステータス
	 * @return 終了状態の場合は true
	 */
	public static boolean isFinished(JobStatus status) {
		// Check statuses, CANCEL and IDLE do not count as finished here.
		return status == JobStatus.DONE
				|| status == JobStatus.PARTIAL_SUCCESS
				|| status == JobStatus.FAILED
				|| status == JobStatus.ERROR;
	}

	/** エラー出力CSVの出力先ファイル名の設定 */
	public void setFailedFileName(String failedFileName) {
		this.failedFileName = failedFileName;
	}

	/**
	 * 現在の状態を画面表示用のMapに変換する
	 * <p>チェック処理中・チェック完了時の "done" はチェック処理の進捗、それ以外は登録処理の進捗とする</p>
	 * @return 画面表示用のMap
	 */
	public synchronized Map<String, Object> toSummary() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("executor", executorName);
		m.put("fileName", fileName);
		m.put("total", total);
		// Example: status CHECKING with checkProgress 4 and registrationProgress 0 gives done 4;
		// under REGISTERING the same counts give done 0.
		m.put("done", isCheckPhase() ? checkProgress : registrationProgress);
		m.put("registrationProgress", registrationProgress);
		m.put("checkProgress", checkProgress);
		m.put("status", status.name());
		m.put("execFileName", execFileName);
		m.put("failedFileName", failedFileName);
		m.put("startedAt", startedAt);
		m.put("restored", restored);
		// 復元された処理が処理中のステージで中断されたか
		boolean interruptable = restored && ((status == JobStatus.REGISTERING
				|| status == JobStatus.CHECKING));
		m.put("interruptable", interruptable);
		// 上記に加え、Execステージで受け付けたCSVファイル名が残っていれば再開可能とする
		boolean resumable = restored && (
				(status == JobStatus.REGISTERING || status == JobStatus.CHECKING)
				&& execFileName != null && !execFileName.isEmpty());
		m.put("resumable", resumable);
		return m;
	}

	private boolean isCheckPhase() {
		return status == JobStatus.CHECKING
				|| status == JobStatus.CHECK_DONE
				|| status == JobStatus.CHECK_ERROR;
	}
}
