/*
 * Runs as a Quartz job that moves locally collected files and queued alerts to the relay side. The
 * job first checks the licence and whether settings sync is confirmed. If sync is confirmed, it
 * pushes settings, delivers queued alerts, runs the first-relay sync, gzips raw files in the sync
 * directory, then groups the .gz files by name prefix into merged batches and uploads each with
 * PacificApi, deleting it after success. If sync is not confirmed, queued alerts are only mailed.
 * The instance fields syncDirectory and syncSettingFailed carry state between these steps, and
 * execute must set syncDirectory before syncAll uses it.
 */
package com.selnolia.lsc.service.job;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selnolia.lsc.db.collect.service.CollectMgmtService;
import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.db.collect.vo.FileCollectionMgmtVO;
import com.selnolia.lsc.db.sync.service.SyncDataService;
import com.selnolia.lsc.db.sync.vo.SyncAlertVO;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.monitor.alert.AlertRecord;
import com.selnolia.lsc.monitor.alert.AlertSender;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.service.pacific.PacificApi;
import com.selnolia.lsc.service.pacific.PacificResult;
import com.selnolia.lsc.sync.FirstRelaySync;
import com.selnolia.lsc.sync.SyncManager;
import com.selnolia.lsc.utils.file.ArchiveUtil;
import com.selnolia.lsc.utils.file.FileNameUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * Quartz never runs two executions of this job detail at once, so compression, merging and upload
 * never overlap on the same directory from this job.
 */
@DisallowConcurrentExecution
public class FileSyncJob implements InterruptableJob {

	/** ロガー */
	private Logger logger = LogManager.getLogger(FileSyncJob.class);

	private String dateSuffixPattern = ".yyyyMMdd";
	private String fileNamePrefix = "";

	/**
	 * Filled from configuration in execute on every run; every listing, merge and compress path is
	 * built from it.
	 */
	private String syncDirectory = "";

	/**
	 * Checked with a strict greater-than, so with the default of 100 the send loop stops only
	 * after the 101st success.
	 */
	private int maxFileCount = 100;
	/**
	 * Equals 100 MiB, or 104,857,600 bytes. listTargetNames uses it to cut off later dates, and
	 * selectBatch uses it to split batches.
	 */
	private long maxFileSize = 1024 * 1024 * 100;
	
	/**
	 * Holds the result of the last settings check; isSyncReady re-checks only while this is true
	 * or when SyncManager reports a trigger.
	 */
	private boolean syncSettingFailed = false;

	/** DB処理サービスクラス */
	protected static final SyncDataService syncDataService = new SyncDataService();	

	/** 収集マネージメントサービス */
	private CollectMgmtService collectMgmtService = new CollectMgmtService();

	/**
	 * 同期処理
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// The thread carries the class name while the job runs and is renamed to "job-idle.." at
		// the end, which makes log lines attributable.
		Thread.currentThread().setName(this.getClass().getSimpleName());
		logger.info(String.format("[%s] execute", context.getJobDetail().getKey().toString()));

		// Re-read on every execution, so a changed directory setting takes effect on the next run.
		syncDirectory = ApplicationConfigUtil.getSyncDirectory();
		syncAll();

		logger.info(String.format("[%s] completed", context.getJobDetail().getKey().toString()));
		Thread.currentThread().setName("job-idle..");
	}

	/**
	 * Does nothing; the only stop points are the Thread.interrupted checks inside compressLogs and
	 * sendFiles.
	 */
	@Override
	public void interrupt() throws UnableToInterruptJobException {
	}

	/**
	 * 同期処理
	 */
	public void syncAll() {
		if( !LicenseManager.isServiceAvailable() ) {
			return;
		}
		try {
			logger.debug("sync setting/files start.");
			
			// When settings sync is not confirmed, no files are touched and alerts go out by mail
			// only.
			if( isSyncReady() ) {
				// Waits ten seconds before starting; an interrupt during the sleep ends the run in
				// the InterruptedException handler below.
				Thread.sleep(10 * 1000);
				
				// The order is settings push, alert delivery, first-relay sync, compression,
				// upload. A failed first-relay sync throws, so compression and upload are skipped
				// for that run.
				sendSettings();
				
				processSyncAlerts();
				// 設定連携
				syncSettings();

				// ログ圧縮
				compressLogs();
				// ファイル送信
				sendFiles();
				logger.debug("sync setting/files end.");		
				
			} else {
				logger.warn("sync setting ng.");
				sendSyncAlerts();
			}
			
		} catch(InterruptedException e) {
			// Exceptions are logged and not rethrown, so Quartz sees a normal completion and the
			// next trigger simply tries again.
			logger.error(e.getMessage(), e);

		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 設定同期処理
	 * @throws Exception
	 */
	protected void syncSettings() throws Exception {
		FirstRelaySync sync = new FirstRelaySync();
		final String customerId = LicenseManager.getLicenseSerial();
		final String lscId = LicenseManager.getLicenseHolder();
		// Called with the licence serial as customer id and the licence holder as id. A false
		// result becomes an exception that syncAll catches.
		if(!sync.syncFirstRelay(customerId, lscId)) {
			throw new Exception("First sync fail. Retry will be soon.");
		}
	}

	/**
	 * 圧縮を行う
	 * @throws InterruptedException
	 */
	protected void compressLogs() throws InterruptedException {

		File repository = new File(syncDirectory);
		@SuppressWarnings("unchecked")
		Collection<File> filesCollection = FileUtils.listFiles(repository, null, false);
		// The listing is not recursive and is sorted by modification time, so older raw files are
		// compressed first.
		File[] files = sortFiles(filesCollection.toArray(new File[0]), compareByModifiedTime);

		for(File curFile : files) {
			// スケジューラ停止
			if (Thread.interrupted()) {
				// Thread.interrupted clears the flag. The exception propagates out to syncAll's
				// handler and ends the run.
				throw new InterruptedException();
			}

			// isFileReady skips files that cannot be opened read-write, which covers files still
			// being written or locked.
			if(!curFile.isDirectory() && isFileReady(curFile)) {
				// 圧縮
				logger.debug(new StringBuilder("[")
					.append(curFile.getAbsolutePath()).append("] compress start").toString());
				File compressedFile = compressFile(curFile);
				logger.debug(new StringBuilder("[")
					.append(curFile.getAbsolutePath()).append("] compress end").toString());
				// compressFile returns null both for existing .gz files and on failure, so the
				// original is deleted only when a compressed copy was produced.
				if( compressedFile != null ) {
					// 元ファイル削除
					curFile.delete();
				}				
			}
		}
	}	
	
	/**
	 * ファイルをサーバに送信する
	 * @throws InterruptedException
	 */
	protected void sendFiles() throws InterruptedException {

		// Only the configured value 1 turns encryption on; any other value or a missing key leaves
		// it off.
		boolean encrypt = ApplicationConfigUtil.getIntValue("file_encrypt", 0)==1;

		int sentFileCount = 0;
		// A null result means listTargetNames found no .gz targets.
		List<File> files = collectTransmitFiles();
		if( files == null || files.size()==0 ) {
			return;
		}
		for(File compressedFile : files) {
			// スケジューラ停止
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			// A null entry or a directory is skipped without counting toward the limit.
			if( compressedFile == null || compressedFile.isDirectory() ) {
				continue;
			}

			if( !isFileReady(compressedFile) ) {
				continue;
			}


			logger.debug(new StringBuilder("[")
				.append(compressedFile.getAbsolutePath()).append("] send to server").toString());
			
			String fileName = compressedFile.getName();
			// A zero-length file is deleted locally and never uploaded.
			if( compressedFile==null || compressedFile.length()==0) {
				// ゼロサイズファイルの場合は削除する。
				compressedFile.delete();
				logger.warn(new StringBuilder("[0] size file(")
					.append(fileName).append(") will not be sent to server.").toString());				
				continue;
			}
			
			// The type code comes from the file name shape; see getFileType.
			int fileType = getFileType(fileName);

			// 同期アクセス
			int connectRequestTimeout = ApplicationConfigUtil.getIntValue("file_sync_read_timeout", 5 * 60 * 1000);
			// The setting file_sync_read_timeout, defaulting to 300,000 ms, is used for both the
			// connect timeout and the read timeout.
			PacificApi connection = new PacificApi();
			connection.setConnectTimeout(connectRequestTimeout);
			connection.setReadTimeout(connectRequestTimeout);
			PacificResult response = connection.relay(compressedFile, fileType, encrypt);
			// On success the local file is deleted if it still exists and counted toward
			// maxFileCount.
			if(response.isSuccess()) {
				// ファイルが残っていたら削除
				if( compressedFile.exists() ) {
					compressedFile.delete();
				}
				sentFileCount++;
				logger.info(new StringBuilder("sendfile(").append(fileName).append(") ok. responseCode=")
					.append(response.getResponseCode()).append(", message=")
					.append(response.getMessage()).toString());
				if( sentFileCount > maxFileCount ) {
					// 100ファイルを１ターンとして送信する
					break;
				}
			} else {
				logger.error(new StringBuilder("sendfile(").append(fileName).append(") ng. responseCode=")
					.append(response.getResponseCode()).append(", message=")
					.append(response.getMessage()).toString());
				// The first failed upload stops the loop, so this file and every later one stay on
				// disk for the next run.
				break;
			}			
		}
	}

	/**
	 * 収集情報よりファイルタイプを取得する。
	 * @param fileName
	 * @return ファイルタイプ
	 */
	protected int getFileType(String fileName) {
		// ログファイルの場合(ファイル名の構成から判断)
		// ファイル名:(server-id)_(収集id)_(日付+時刻)_(sequence)
		// フローの場合(ファイル名に_を含まない)
		if (fileName.contains("_")) {
			// ログファイルの場合
			String[] saFileInfo = fileName.split("_", 4);
			// ログデータファイルの場合
			if(saFileInfo.length > 3){
				// A name with four parts, such as "srv_12_x_1.gz", is split into [srv, 12, x,
				// 1.gz], and 12 is the collection id looked up here. A non-numeric id throws
				// NumberFormatException, which reaches syncAll's handler. Codeset 98 maps to type
				// 3.
				FileCollectionMgmtVO  vo = collectMgmtService.selectFileCollection(Integer.valueOf(Integer.parseInt(saFileInfo[1])));
				if( vo.getCodeset()==98 ){
					return 3;
				}
			}
			// Names with an underscore but fewer than four parts, or with any other codeset, get
			// type 1.
			return 1;
		} else {
			// Names without an underscore get type 2.
			return 2;
		}
		
	}
	
	/**
	 * 送信するファイルを収集する
	 * @return リスト
	 */
	protected List<File> collectTransmitFiles() {

		List<File> transmitFiles = Lists.newArrayList();

		final List<String> list = listTargetNames();
		// An empty target list returns null rather than an empty list; sendFiles accepts both.
		if( list.size()==0 ) {
			return null;
		}
		
		File repository = new File(syncDirectory);
		for( final String target : list) {
			
			// The limit is checked only before each target, so a single target with many batches
			// can push the list well past maxFileCount.
			if( transmitFiles.size() > maxFileCount ) {
				break;
			}
			
			// フィルタ条件に一致するファイルのみ取得する
			File[] targetFiles = sortFiles(repository.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					// Prefix matching means a target also picks up any other .gz file whose name
					// starts with the same text. The matches are then sorted by name.
					if( !name.startsWith(target) || !name.endsWith(".gz") ) {
						return false;
					}
					return true;
				}}), compareByName);

			if( targetFiles.length > 0 ) {
				int count = 0;
				// Example with sizes 30, 40, 150 and 10 MB: the batches become [30, 40], which is
				// merged, then [150] alone, then [10] alone. Each single-file batch is added as it
				// is.
				while( count < targetFiles.length ) {
					List<File> files = selectBatch(targetFiles, count);
					count += files.size();
					if( files.size()==0 ) {
						break;
					}
					if( files.size()==1 ) {
						transmitFiles.add(files.get(0));
						continue;
					}

					// A failed merge adds nothing, and the source files are kept only when the
					// gzip copy itself failed.
					File resultFile = mergeFiles(files);
					if( resultFile != null ) {
						transmitFiles.add(resultFile);		
					}
				}
			}						      
		}
		
		return transmitFiles;
	}

	/**
	 * 対象ファイル名リストを作成する。
	 * ファイルの期日が変わるまでの8桁をファイル名とする
	 * ファイルサイズが最初に100Mbyteを超えた日からそれ以降のファイルは除外する
	 * @return ファイル名リスト
	 */
	protected List<String> listTargetNames() {
		
		List<String> list = Lists.newArrayList();
		
		String[] extensions = { "gz" };
		File repository = new File(syncDirectory);
		@SuppressWarnings("unchecked")
		Collection<File> filesCollection = FileUtils.listFiles(repository, extensions, false);
		// Only *.gz files directly in the directory are listed, oldest modification time first, so
		// names are returned in age order.
		File[] files = sortFiles(filesCollection.toArray(new File[0]), compareByModifiedTime);
		if( files.length > 0 ) {
			try {
				int maxDate = 0;
				for( File f : files ) {
					if( !f.isDirectory() ) {
						String fileName = f.getName();
						String[] array = fileName.split("_", 4);
						String targetName = "";
						String targetDate = "";
						// ログファイルの場合
						if(array.length == 4 ){
							// A four-part name becomes its own target: the full name without the
							// .gz extension.
							targetName = FilenameUtils.getBaseName(fileName);
							// A third field or name shorter than eight characters is used whole.
							targetDate = StringUtils.left(array[2], 8);
						// ログデータファイルの場合
						} else if( array.length == 3 ){
							// A three-part name groups by the first two parts plus the first eight
							// characters of the third. For example, "srv_12_abcdefghXYZ.gz"
							// becomes "srv_12_abcdefgh".
							targetName = array[0] + "_" + array[1]+ "_" + StringUtils.left(array[2], 8);
							targetDate = StringUtils.left(array[2], 8);
						// フローの場合
						} else {
							// Any other shape uses the first eight characters of the name as both
							// target and date.
							targetName = StringUtils.left(fileName, 8);
							targetDate = StringUtils.left(fileName, 8);
						}

						// 最初からファイルサイズを超えるファイルが存在した場合はそれ以降のファイルは除外する。
						if(maxDate == 0){
							if( f.length() >= maxFileSize ){
								maxDate = NumberUtils.toInt(targetDate);
							}
						} else if ( NumberUtils.toInt(targetDate) > maxDate ){
							return list;
						}
						// Duplicates are dropped while first-seen order is kept.
						if( !list.contains(targetName) ) {
							list.add(targetName);
						}
					}					
				}				
			} catch( Exception e ) {
				// The list gathered so far is still returned after an error.
				logger.error(e.getMessage(), e);				
			}
		}
		
		return list;
	}
	
	/**
	 * ファイルをマージする
	 * @param files
	 * @return マージされたファイル
	 */
	protected File mergeFiles( List<File> files ) {
		if( files == null || files.size()==0 ) {
			return null;
		}
		
		boolean status = false;
		
		// The temporary output takes the last source's name plus ".tmp", and
		// FileNameUtil.stripExtension later turns this into the final path.
		String tmpName = new StringBuilder(String.valueOf(syncDirectory)).append("/")
				.append(files.get(files.size()-1).getName()).append(".tmp").toString();
		File targetFile = new File(tmpName);
		// 出力先の一時ファイルが残っていたら削除
		if( targetFile.exists() ) {
			targetFile.delete();
		}
		
		byte[] buffer = new byte[1024*10];
		GZIPOutputStream gout = null;
		GZIPInputStream gin = null;

		// Each input is fully decompressed and its bytes are rewritten into one new gzip stream,
		// so the result is a single gzip member holding the inputs in list order.
		try{
			// マージファイルを生成する
			gout = new GZIPOutputStream(new FileOutputStream(targetFile));
			 
		    int read = 0;
		    gin = null;
			for(File f : files){
				gin = new GZIPInputStream(new FileInputStream(f));
			    while((read = gin.read(buffer)) != -1){
			    	gout.write(buffer, 0, read);
			    }
			    gout.flush();
				gin.close();
			}
		    
			gin.close();
			gout.close();
			gin = null;
			gout = null;
			// Set only after every input was copied and both streams closed; it decides whether
			// the sources are deleted.
			status = true;	    
		} catch(Exception e) {
			logger.error(e.getMessage(), e);

		} finally {
			// Reached with non-null streams only on the error path, because the success path nulls
			// both after closing them.
			if( gin != null ) {
				try {
					gin.close();
				} catch( IOException e ) {;}
			}
			if( gout != null ) {
				try {
					gout.close();
				} catch( IOException e ) {;}
			}
		}
		
		File resultFile = null;
		if( status ) {
			// マージが成功したらファイルを削除、リネームする
			for(File f : files){
				// Sources are deleted before the move, so a final path equal to the last source's
				// path is already free.
				f.delete();
			}
			File realFile = new File(FileNameUtil.stripExtension(targetFile.getAbsolutePath()));
			try {
				// FileUtils.moveFile throws if the destination exists; the temporary file is then
				// deleted and null is returned.
				FileUtils.moveFile(targetFile, realFile);
				resultFile = realFile;
				
			} catch( IOException e ) {
				logger.error(e.getMessage(), e);
				// 同一ファイル名が存在した場合はエラーとする。
				targetFile.delete();
			}

		} else {
			// マージ失敗の場合は一時ファイルのみ削除する
			targetFile.delete();						
		}
				
		return resultFile;
	}
	
	/**
	 * 送信するファイルグループを選択する
	 * @param files
	 * @param count
	 * @return
	 */
	protected List<File> selectBatch(File[] files, int count) {
		// Starting at index count, consecutive files of at most maxFileSize are taken. The first
		// larger file ends the batch, or is returned alone when it comes first. With count below
		// files.length, at least one file is always returned. Only individual sizes are checked,
		// so a batch of many small files can total more than maxFileSize.
		List<File> list = Lists.newArrayList();
		for( int i=count; i < files.length; ) {
			// 100Mbyte以下のファイルのみを取得、100Mbyteを超えるファイルで打ち切る
			if( files[i].length() <= maxFileSize ) {
				list.add(files[i]);
				i++;
				
			} else {
				if( list.size()==0 ) {
					// 一番最初が100Mbyteを超えた場合、そのファイルのみ送信する
					list.add(files[i]);
				}
				break;
			}
		}
		return list;
	}

	// sortFiles用のソート種別
	public int compareByName = 0;
	public int compareByModifiedTime = 1;
	/**
	 * ファイル一覧をソートする
	 *
	 * @param files
	 * @param compareType
	 * @return
	 */
	public File[] sortFiles(File[] files, int compareType) {
		// Sorts the given array in place and returns it. Modification times are compared as
		// decimal strings, which matches numeric order for timestamps with the same number of
		// digits. An unknown selector makes every pair compare equal, and the stable object sort
		// keeps the input order.
		Arrays.sort(files, new Comparator<Object>() {

			@Override
			public int compare(Object object1, Object object2) {

				String f1 = "";
				String f2 = "";

				if (compareType == compareByName) {
					f1 = ((File) object1).getName();
					f2 = ((File) object2).getName();
				} else if (compareType == compareByModifiedTime) {
					f1 = ((File) object1).lastModified() + "";
					f2 = ((File) object2).lastModified() + "";
				}

				return f1.compareTo(f2);
			}
		});

		return files;
	}

	/**
	 * ファイルgz形式に圧縮
	 * 圧縮先フォルダは圧縮元フォルダと同じになる
	 * @param sourceFile
	 * @return 圧縮されたファイル
	 */
	protected File compressFile(File sourceFile) {
		String dir = sourceFile.getParent();
		String fileName = sourceFile.getName();

		boolean logFlg = false;
		// *.gzファイルは変換しない
		if( fileName.endsWith(".gz") ) {
			// Returning null here is what keeps compressLogs from deleting files that are already
			// compressed.
			return null;
			
		// 拡張子が.logの場合はログファイル扱い
		} else if( fileName.endsWith(".log") ) {
			// Example: "hlogs.srv.12.x.1.log" loses its prefix and suffix to become "srv.12.x.1",
			// then "srv_12_x_1.gz". That yields the four-part shape that listTargetNames and
			// getFileType treat as log data. Only .log files have their dots replaced.
			logFlg = true;
		}

		// hlogs. というprefixを削除
		fileName = fileName.replaceFirst("^hlogs\\.", "");

		// .log というsuffixを削除
		fileName = fileName.replaceFirst("\\.log$", "");

		// . を _ に変換
		if( logFlg ) {
			fileName = fileName.replaceAll("\\.", "_");
		}

		// .gzを書き足す
		fileName += ".gz";

		String convertedFileName = new StringBuilder(String.valueOf(dir)).append("/").append(fileName).toString();

		try {
			// gzipで圧縮
			convertedFileName = ArchiveUtil.gzipFile(sourceFile.getAbsolutePath(), convertedFileName);
			return new File(convertedFileName);

		} catch(FileNotFoundException e) {
			logger.error(e.getMessage(), e);

		} catch(IOException e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Readiness means the file can be opened in read-write mode. Any exception counts as not
	 * ready, and the opened stream is closed at once.
	 */
	private boolean isFileReady(File file) {
        RandomAccessFile stream = null;
        try {
            stream = new RandomAccessFile(file, "rw");
        } catch (Exception e) {
            logger.info(new StringBuilder("Skipping file ").append(file.getName())
            		.append(" for this iteration due it's not completely written").toString());
            return false;
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                	logger.error(new StringBuilder("Exception during closing file ")
                			.append(file.getName()).toString());
                }
            }
        }
        return true;
    }
	
	static {
		// Runs once when the class is loaded, before the first execute, so SyncManager's sync is
		// started regardless of any job trigger.
		SyncManager.startSync();		
	}

	/**
	 * 設定取得が正常に行われているかを返す
	 * @return
	 */
	private boolean isSyncReady() {
		// Without a trigger, a previously successful state is reused without checking, while a
		// failed state is re-checked every run. With a trigger, the settings are always checked
		// and then startSyncIf(false) is called.
		if( !SyncManager.isSyncTriggered() ) {
			if (syncSettingFailed) {
				if (isSettingSynced()) {
					syncSettingFailed = false;
				} else {
					syncSettingFailed = true;
				}
			}
		} else {
			if (isSettingSynced()) {
				syncSettingFailed = false;
			} else {
				syncSettingFailed = true;
			}
			
			SyncManager.startSyncIf(false);
		}
		return (syncSettingFailed == false);
	}
	/**
	 * 設定取得が正常に行われているかチェックする
	 * @return
	 */
	private boolean isSettingSynced() {
		try {
			if( !LicenseManager.isServiceAvailable() ) {
				// An unavailable licence service counts as synced, so readiness never blocks on
				// it.
				return true;
			}
			SyncManager manager = new SyncManager();
			// Any exception counts as not synced; only its message is logged, without the stack
			// trace.
			return manager.syncDsv(false);
			
		} catch(Exception e) {
			logger.error(e.getMessage());
			return false;
		}		
	}
	/**
	 * アップロード設定を送信する
	 */
	private void sendSettings() {
		// Failures are logged and swallowed, so alert delivery and file sync still run.
		try {
			if( !LicenseManager.isServiceAvailable() ) {
				return;
			}
			SyncManager manager = new SyncManager();
			manager.syncUrlContents(false);
			
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * 未送信のアラートをメールで送信する
	 */
	private void sendSyncAlerts() {
			// Uses the two-argument selectSyncAlertList with offset 0 and at most 50 rows. Only
			// alerts that pass isValidAlert and have alertMailStat 0 are mailed; invalid alerts
			// are left untouched.
			int limit = 50;
			List<SyncAlertVO> alertList = syncDataService.selectSyncAlertList(0, limit);
			if(alertList == null || alertList.size() == 0){
				return;
			}
			Gson gson = new Gson();
			AlertSender monitoringAlert = new AlertSender();
			// ステータス一括更新用
			List<SyncAlertVO> updateList = Lists.newArrayList();
			List<AlertRecord> alertMailList = Lists.newArrayList();
			List<Map<String,Object>> syncAlertList = Lists.newArrayList();
			for(SyncAlertVO vo:alertList){
				AlertRecord object = new AlertRecord();
				object.setAlertFlg(vo.getAlertFlg());
				// An empty alertInfo falls back to the subject.
				if( StringUtils.isEmpty( vo.getAlertInfo() ) ) {
					object.setAlertInfo(vo.getSubject());
				} else {
					object.setAlertInfo(vo.getAlertInfo());
				}
				object.setAlertType(vo.getAlertType());
				object.setAlertSubType(vo.getAlertMailEventDetailType());
				object.setAlertValue(vo.getAlertValue());
				object.setAlertValueForDisplay(vo.getAlertValueDisplay());
				object.setAnalysisValue(vo.getAnalysisValue());
				object.setBasicSettingLocalId(vo.getBasicSettingLocalId()+"");
				object.setCollectName(vo.getCollectName());
				object.setDeviceInfoLocalId(vo.getDeviceInfoLocalId()+"");
				object.setDeviceName(vo.getDeviceName());
				object.setLog(vo.getLog());
				object.setAlertMailStat(vo.getAlertMailStat());
				object.setAlertDate(vo.getAlertDate());
				object.setAlertMailStat(vo.getAlertMailStat());
				object.setIncidentTime(vo.getIncidentTime());
				object.setAlertContents(vo.getAlertContents());				
				// データの整合性をチェックする
				if( monitoringAlert.isValidAlert(object) ) {
					// チェックが通った場合は送信リストに追加
					alertMailList.add(object);
					Map<String, Object> map = Maps.newHashMap();
					map.put("object", object);
					map.put("syncAlert", vo);
					syncAlertList.add(map);
				}	
			}
	
			// メール送信
			for(Map<String, Object> map:syncAlertList){
				SyncAlertVO vo = (SyncAlertVO) map.get("syncAlert");
				AlertRecord object = (AlertRecord) map.get("object");
				if(vo.getAlertMailStat() == 0){					
					boolean isRecovery = false;
					// Alert types "8" and "9" are mailed as recovery notices.
					if(vo.getAlertType().equals("8") || vo.getAlertType().equals("9") ){
						isRecovery = true;
					}
	
					AlertMailMgmtVO mailVo = new AlertMailMgmtVO(object);
					mailVo.setDeviceName(	vo.getDeviceName());
					mailVo.setCollectName(vo.getCollectName());
					mailVo.setDeviceId(vo.getDeviceInfoLocalId());
					mailVo.setCollectId(vo.getBasicSettingLocalId());
					mailVo.setAlertRecovery(isRecovery);
					mailVo.setSubject(vo.getSubject());
					mailVo.setMessage(vo.getMessage());
					mailVo.setDeviceIp(vo.getDeviceIp());
					mailVo.setAlertMailEventType(vo.getAlertMailEventType());
					mailVo.setAlertMailEventDetailType(vo.getAlertMailEventDetailType());
					mailVo.setAcquireJudgeCount(null);
					// The stored JSON columns are turned back into typed lists and a response
					// object for the mail body.
					List<AlertConditionMgmtVO> alertCondition = gson.fromJson(vo.getAlertConditions(), new TypeToken<List<AlertConditionMgmtVO>>(){}.getType());
					List<LinkedHashMap<String,Object>> detailMatchList = gson.fromJson(vo.getDetailMatchList(), new TypeToken<List<LinkedHashMap<String,Object>>>(){}.getType());
					List<Map<String, Object>> detailList = gson.fromJson(vo.getDetailList(), new TypeToken<List<Map<String,Object>>>(){}.getType());
					ModPluginResponseObject response = gson.fromJson(vo.getResponse(), ModPluginResponseObject.class);
					mailVo.setAlertConditions(alertCondition);
					mailVo.setDetailMatchList(detailMatchList);
					mailVo.setDetailList(detailList);
					mailVo.setResponse(response);
					// The flag is set only when a value is stored, and it is true only for "1".
					if(StringUtils.isNotEmpty(vo.getOriginalLogDisplay())){
						mailVo.setOriginalLogDisplay("1".equals(vo.getOriginalLogDisplay()));
					}
	
	
					// 送信実行
					if( MailSender.sendWithRecipients(mailVo) ) {
	
						// A sent mail is marked 1 in both status fields and a failed one is marked
						// 2. Either way the alert is no longer 0, so it is not mailed again.
						vo.setAlertMailStat(1);
						vo.setAlertFlg(1);
					} else {
						vo.setAlertMailStat(2);
						vo.setAlertFlg(2);
					}
					updateList.add(vo);
				}				
			}
	
			// Status updates are written only after every mail attempt has finished.
			for(SyncAlertVO vo:updateList){
				syncDataService.updateSyncAlert(vo);
			}	
	}
		
	/**
	 * アラートの送信を行う
	 */
	private void processSyncAlerts() {
		int limit = 50;
		// Uses the one-argument selectSyncAlertList with at most 50 rows. Valid alerts go through
		// sendAlertList and invalid ones go straight to the mail fallback.
		List<SyncAlertVO> alertList = syncDataService.selectSyncAlertList(limit);
		if(alertList == null || alertList.size() == 0){
			return;
		}
		Gson gson = new Gson();
		AlertSender monitoringAlert = new AlertSender();
		// 削除用リスト
		List<SyncAlertVO> deleteList = Lists.newArrayList();
		// ステータス更新用リスト
		List<SyncAlertVO> updateList = Lists.newArrayList();
		List<AlertRecord> alertMailList = Lists.newArrayList();
		List<Map<String,Object>> syncAlertList = Lists.newArrayList();
		List<Map<String,Object>> failsyncAlertList = Lists.newArrayList();
		for(SyncAlertVO vo:alertList){
			AlertRecord object = new AlertRecord();
			object.setAlertFlg(vo.getAlertFlg());
			if( StringUtils.isEmpty( vo.getAlertInfo() ) ) {
				object.setAlertInfo(vo.getSubject());
			} else {
				object.setAlertInfo(vo.getAlertInfo());
			}
			object.setAlertType(vo.getAlertType());
			object.setAlertSubType(vo.getAlertMailEventDetailType());
			object.setAlertValue(vo.getAlertValue());
			object.setAlertValueForDisplay(vo.getAlertValueDisplay());
			object.setAnalysisValue(vo.getAnalysisValue());
			object.setBasicSettingLocalId(vo.getBasicSettingLocalId()+"");
			object.setCollectName(vo.getCollectName());
			object.setDeviceInfoLocalId(vo.getDeviceInfoLocalId()+"");
			object.setDeviceName(vo.getDeviceName());
			object.setLog(vo.getLog());
			object.setAlertMailStat(vo.getAlertMailStat());
			object.setAlertDate(vo.getAlertDate());
			object.setAlertMailStat(vo.getAlertMailStat());
			object.setIncidentTime(vo.getIncidentTime());
			object.setAlertContents(vo.getAlertContents());
			
			// データの整合性をチェックする
			if( monitoringAlert.isValidAlert(object) ) {
				// チェックが通った場合は送信リストに追加
				alertMailList.add(object);
				// 送信リストに追加したデータは送信後に削除対象となる
				Map<String, Object> map = Maps.newHashMap();
				map.put("object", object);
				map.put("syncAlert", vo);
				syncAlertList.add(map);
			} else {
				Map<String, Object> map = Maps.newHashMap();
				map.put("object", object);
				map.put("syncAlert", vo);
				failsyncAlertList.add(map);
			}
		}
		
		// アラート送信
		if( monitoringAlert.sendAlertList(alertMailList) ) {
			// 送信分のデータを削除リストに追加
			for(Map<String, Object> map:syncAlertList){
				SyncAlertVO vo = (SyncAlertVO) map.get("syncAlert");
				deleteList.add(vo);
			}
		} else {
			// 送信失敗したらalertMailStatusの設定を行う
			failsyncAlertList.addAll(syncAlertList);
		}
		// メール送信
		for(Map<String, Object> map:failsyncAlertList){
			SyncAlertVO vo = (SyncAlertVO) map.get("syncAlert");
			AlertRecord object = (AlertRecord) map.get("object");
			// Fallback entries whose status is not 0 are neither mailed, deleted nor updated, so
			// they stay in the table as they are.
			if(vo.getAlertMailStat() == 0){					
				boolean isRecovery = false;
				if(vo.getAlertType().equals("8") || vo.getAlertType().equals("9") ){
					isRecovery = true;
				}

				AlertMailMgmtVO mailVo = new AlertMailMgmtVO(object);
				mailVo.setDeviceName(	vo.getDeviceName());
				mailVo.setCollectName(vo.getCollectName());
				mailVo.setDeviceId(vo.getDeviceInfoLocalId());
				mailVo.setCollectId(vo.getBasicSettingLocalId());
				mailVo.setAlertRecovery(isRecovery);
				mailVo.setSubject(vo.getSubject());
				mailVo.setMessage(vo.getMessage());
				mailVo.setDeviceIp(vo.getDeviceIp());
				mailVo.setAlertMailEventType(vo.getAlertMailEventType());
				mailVo.setAlertMailEventDetailType(vo.getAlertMailEventDetailType());
				mailVo.setAcquireJudgeCount(null);
				List<AlertConditionMgmtVO> alertCondition = gson.fromJson(vo.getAlertConditions(), new TypeToken<List<AlertConditionMgmtVO>>(){}.getType());
				List<LinkedHashMap<String,Object>> detailMatchList = gson.fromJson(vo.getDetailMatchList(), new TypeToken<List<LinkedHashMap<String,Object>>>(){}.getType());
				List<Map<String, Object>> detailList = gson.fromJson(vo.getDetailList(), new TypeToken<List<Map<String,Object>>>(){}.getType());
				ModPluginResponseObject response = gson.fromJson(vo.getResponse(), ModPluginResponseObject.class);
				mailVo.setAlertConditions(alertCondition);
				mailVo.setDetailMatchList(detailMatchList);
				mailVo.setDetailList(detailList);
				mailVo.setResponse(response);
				if(StringUtils.isNotEmpty(vo.getOriginalLogDisplay())){
					mailVo.setOriginalLogDisplay("1".equals(vo.getOriginalLogDisplay()));
				}


				// 送信実行
				if( MailSender.sendWithRecipients(mailVo) ) {

					vo.setAlertMailStat(1);
					vo.setAlertFlg(1);
				} else {
					vo.setAlertMailStat(2);
					vo.setAlertFlg(2);
				}
				updateList.add(vo);
			}				
		}
		// 削除対象リストのデータを削除する
		for(SyncAlertVO vo:deleteList){
			// Deletions run before status updates; the two lists never share an alert, because
			// only failed sends reach the update path.
			syncDataService.deleteSyncAlert(vo);
		}
		// 更新対象リストのステータスを更新する
		for(SyncAlertVO vo:updateList){
			syncDataService.updateSyncAlert(vo);
		}
	}

}
