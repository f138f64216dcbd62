package com.selnolia.lsc.monitor.collection.support.action.file.method;

import com.selnolia.lsc.db.dict.service.CodeDictionaryMgmtService;
import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.db.log.vo.FileCollectHistoryVO;
import com.selnolia.lsc.monitor.collection.support.action.file.response.FileDownloadResponse;
import com.selnolia.lsc.monitor.configuration.FileCollectionConfiguration;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.engine.service.FailedFileReloadPolicy;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.file.FileNameUtil;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*******************************************
 * 파일 수집 방식에 따른 구현 클래스의 추상 부모 클래스
 *******************************************/
public abstract class FileCollectMethod {

	private Logger logger = LogManager.getLogger(FileCollectMethod.class);

	protected MonitorConfiguration monitorConfig = null; //수집 설정정보
	protected FileCollectionConfiguration fileConfig = null; //수집 설정정보
	protected GlobalMessageSourceAccessor messageSource = GlobalMessageSourceAccessor.instance(); //i18 messages
	protected CodeDictionaryMgmtService codeDictionaryService = new CodeDictionaryMgmtService(); //코드사전서비스
	/**
	 * Size limit in bytes. Falls back to 4294967296 (4 GiB) when file_max_size is absent or not a
	 * number. Subclasses reject sizes equal to or above it.
	 */
	protected long maxFileSize = NumberUtils.toLong(ApplicationConfigUtil.getConfigValue("file_max_size"), 4294967296l); //파일 최대 허용 크기
	protected File localFile = null; //로컬 다운로드(복사) 파일명. 신규 유일한 파일명 생성을 위해 최초 생성 후 재사용하기 위함.
	
	/******************************************
	 * 생성자함수
	 ******************************************/
	public FileCollectMethod(MonitorConfiguration monitorConfig) {
		this.monitorConfig = monitorConfig;
		// The collection must be a FileCollectionConfiguration, or construction fails with
		// ClassCastException.
		this.fileConfig = (FileCollectionConfiguration)this.monitorConfig.getCollection();
	}
	
	/******************************************
	 * 파일 다운로드 실행 추상함수
	 * @return the file download message
	 ******************************************/
	public abstract FileDownloadResponse execute();
	
	/******************************************
	 * 파일 다운로드 중 발생된 오류 처리 함수
	 * @param response
	 * @param e
	 * @return the file download message with error
	 ******************************************/
	protected FileDownloadResponse handleError(FileDownloadResponse response, Exception e) {
		//eg. "java.net.ConnectException: Connection timed out: connect"
		String error = e.getMessage() != null ? e.getMessage() : e.toString();
		// Strips the ConnectException prefix so the logged and stored text is the bare cause.
		if(error.startsWith("java.net.ConnectException:")) {
			error = error.replace("java.net.ConnectException: ", "");
		}
		logger.error(error);

		response.setSuccess(false);
		// Checks run in this order, so text containing "time" (e.g. "timed out") is reported as a
		// timeout even if it also mentions auth or 530.
		if(error.toLowerCase().contains("time")) {
			response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.timeout")); //Timeout
		} else if(error.toLowerCase().contains("auth")) {
			response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.auth.fail")); //Auth fail
		} else if(error.toLowerCase().contains("connection refused")) {
			response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.connect.fail")); //connect fail
		} else if(error.toLowerCase().contains("530")) { //Login incorrect
			response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.auth.fail")); //Auth fail
		} else {
			response.setMessage(messageSource.getMessage("lsc.title.fail"));
		}		
		response.setError(error);
		
		return response;
	}
	
	/******************************************
	 * local download file(을(를) 반환
	 * @return the Local Download File
	 ******************************************/
	public File getLocalFile() {
		// The name is built once and cached, so repeated calls return the same sequenced file. The
		// target date needs at least 8 characters: "yyyyMMddHHmm" gives the directories yyyyMM/dd
		// under channel/collectType/deviceId, ending in collectId.
		if (this.localFile != null) {
			return this.localFile;
		}

		//download(복사가) 필요한 파일의 타켓 경로(디렉토리)를 생성.
		File channelHome = new File(ApplicationConfigUtil.getChannelDirectory(), 
				fileConfig.getCollectType() + "/" + monitorConfig.getDevice().getDeviceId() + 
				"/" + fileConfig.getTargetDate().substring(0, 6) + 
				"/" + fileConfig.getTargetDate().substring(6, 8) + 
	      "/" + fileConfig.getCollectId());
		
		//타겟 경로 생성
		if (!channelHome.exists()) {
		  // A mkdirs failure is only logged; name building goes on with the missing directory.
		  boolean result = channelHome.mkdirs();
		  if(result == false) logger.warn("[" + channelHome.getAbsoluteFile() + "] cannot create.");
		} 
	  String saveDir = channelHome.getAbsolutePath();
    
    //FILE_SAVE_NAME_PREFIX
    String prefix = fileConfig.getFileSaveNamePrefix();
    
    //FILE_SAVE_NAME_MIDDLE
    String middle = "";
    // The middle name part is looked up in a different dictionary group depending on this setting.
    if(ApplicationConfigUtil.isNristFileGetCycleSetupEnabled()) {
    	middle = codeDictionaryService.getDictValueString(13, fileConfig.getFileSaveNameMiddle());
    } else {
    	middle = codeDictionaryService.getDictValueString(4, fileConfig.getFileSaveNameMiddle());
    }
    
    //FILE_SAVE_NAME_SUFFIX
    String suffix = fileConfig.getFileSaveNameSuffix();
    
    //FILE_COMPRESS_TYPE
    String compressType = codeDictionaryService.getDictValueString(5, fileConfig.getCompressType());
    
    //taget date
    Date targetDate = null;
    // An unparseable target date falls back to the current time, so the file name then carries the
    // collection time.
    try {
    	targetDate = DateUtil.stringToDate(fileConfig.getTargetDate(), "yyyyMMddHHmm");            	
    } catch (Exception e) {
    	logger.error(e.getMessage(), e);
    	targetDate = new Date();
    }
    
    //local 파일명(파일명 중복 처리에 대한 신규 유일한 파일명 생성을 위해) 생성
    String saveFilename = FileNameUtil.buildSequencedName(saveDir, prefix, middle, suffix, compressType, targetDate);
    
    //로컬 파일 생성
    this.localFile = new File(saveFilename);
    
    return this.localFile;
	}
	
	/******************************************
	 * 다운로드 할 File Object를 반환
	 * @param remoteFile
	 * @return the downloadLocalFile
	 ******************************************/
	protected File fetchFile(String remoteFile) {
		remoteFile = FileNameUtil.normalizeSlashes(remoteFile);

		File file = null;
		
		// In reload mode, a history row with status "I" and a local path marks an unfinished
		// earlier transfer. That path is returned as is, with no new history update and without
		// setting localFile.
		if (FailedFileReloadPolicy.getInstance().isReloadEnabledFor(fileConfig.getCollectType())) {
			//Failed File Reload일 경우, 실패한 파일 정보를 취득
			FileCollectHistoryVO vo = FileCollectHistoryService.instance().selectHistory(fileConfig.getCollectId(), fileConfig.getTargetDate());	
			//file_history에 복사중(I) 상태와 로컬 파일 path가 존재한다면 해당 로컬 파일을 재사용
			if(vo != null && vo.getStatus().equals("I") && !vo.getLocalFilePath().isEmpty()) {
				file = new File(vo.getLocalFilePath());
				return file;
			}
		}
		//file_history(history 정보)에 없다면, 일반적인 경우와 동일하게 진행
		file = getLocalFile();

		// History 저장용 로컬 경로
		String localFilePath = file.getAbsolutePath();
		localFilePath = FileNameUtil.normalizeSlashes(localFilePath);

		// Marks the row in progress ("I") with the local path before any transfer, so a later
		// reload can find this file.
		FileCollectHistoryService.instance().updateReceiveFileInfo(fileConfig.getCollectId(), remoteFile, fileConfig.getTargetDate(), localFilePath, "I");

		return file;
	}
	
}
