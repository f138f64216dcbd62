/*
 * Collects a file that is already on this host by moving it to the local path chosen by fetchFile.
 * execute checks that the source exists, is a regular file and is under the size limit. If any
 * check fails, it sets the history status to "N" and returns a failed response. Otherwise
 * FileUtils.moveFile relocates the file, so the source path is gone after a success.
 */
package com.selnolia.lsc.monitor.collection.support.action.file.method;

import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.monitor.collection.support.action.file.response.FileDownloadResponse;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*******************************************
 * FileCollectMethod을 상속받은 LOCAL방식의 파일수집 구현 클래스
 *******************************************/
public class LocalFileMethod extends FileCollectMethod {

	private Logger logger3 = LogManager.getLogger(LocalFileMethod.class);	
	
	public LocalFileMethod(MonitorConfiguration monitorConfig) {
		super(monitorConfig);
	}

	@Override
	public FileDownloadResponse execute() {
		FileDownloadResponse response = new FileDownloadResponse();

		File localTargetFile = new File(fileConfig.getTargetFile());
    // Passes the absolute source path so that history records the full path. It runs before the
    // checks below, so a history row with status "I" is written even for a missing file, and a
    // failed check then sets it to "N".
    File downloadLocalFile = fetchFile(localTargetFile.getAbsolutePath()); //다운로드(복사가 필요한 파일) 정보 취득		
    response.setLocalFile(downloadLocalFile);
    response.setRemoteFile(localTargetFile);

		// A missing source fails without touching the destination.
		if (localTargetFile.exists() == false) {
			FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "N");
			String error = fileConfig.getCollectName() + 
					" [" + localTargetFile.getAbsolutePath() + "]" + " download failed. File not found.";
			logger3.error(error);
			response.setSuccess(false);
			response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.exist.error"));
			response.setError(error);
			return response;
		}
		
		// Rejects directories and any other entry that is not a regular file.
		if (localTargetFile.isFile() == false) {
			FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "N");
			String error = fileConfig.getCollectName() + 
					" [" + localTargetFile.getAbsolutePath() + "]" + " download failed. File is not a normal file.";
			logger3.error(error);
			response.setSuccess(false);
			response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.exist.error"));
			response.setError(error);
			return response;
		}
		
		long fileSize = localTargetFile.length();
		response.setFileSize(fileSize);
		
		// The limit is inclusive, so a file of exactly maxFileSize is refused.
		if (fileSize >= maxFileSize) {
			//error
			FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "N");
			String error = fileConfig.getCollectName() + 
					" [" + localTargetFile.getAbsolutePath() + "]" + " download failed. FileSize(" + fileSize + ") is too big.";
			logger3.error(error);
			response.setSuccess(false);
			response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.size.over"));
			response.setError(error);
			return response;
		}
		
		response.setFileSize(fileSize);		
		
		try {
			//move files
			FileUtils.moveFile(localTargetFile, downloadLocalFile);
			response.setSuccess(true);
		} catch (IOException e) {
			logger3.error(e.getMessage());
			response.setSuccess(false);
			response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.move.error"));
			response.setError(e.getMessage());
		}
		
		return response;
	}
}
