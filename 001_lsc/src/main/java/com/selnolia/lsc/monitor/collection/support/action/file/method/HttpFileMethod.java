/*
 * Downloads one file over HTTP or HTTPS into the local file chosen by fetchFile. execute builds
 * the URL from the device IP, the configured port and the target path. It asks FileDownloader for
 * the content length to enforce the size limit, then has FileDownloader write the body into the
 * local file's directory under its name. A size or download failure returns a failed response, and
 * a failed download also removes any local file.
 */
package com.selnolia.lsc.monitor.collection.support.action.file.method;

import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.monitor.collection.support.action.file.response.FileDownloadResponse;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.utils.https.DownloadResult;
import com.selnolia.lsc.utils.https.FileDownloader;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*******************************************
 * FileCollectMethod을 상속받은 HTTP,HTTPS방식의 파일수집 구현 클래스
 *******************************************/
public class HttpFileMethod extends FileCollectMethod {

	private Logger logger4 = LogManager.getLogger(HttpFileMethod.class);
	private boolean useHttps = false;

	public HttpFileMethod(MonitorConfiguration monitorConfig, boolean isHttps) {
		super(monitorConfig);
		// Selects only the URL scheme; port handling is the same for both.
		useHttps  = isHttps;
	}

	@Override
	public FileDownloadResponse execute() {
		FileDownloadResponse response = new FileDownloadResponse();
		
		String server = monitorConfig.getDeviceIp();
		// A non-numeric target parses to 0, which is not 80, so ":0" is added to the URL.
		int port = NumberUtils.toInt(fileConfig.getTarget());

		String user = fileConfig.getUserId();
		String pass = fileConfig.getPassword();
		
		String remoteFile = fileConfig.getTargetFile();
    File downloadLocalFile = fetchFile(remoteFile); //다운로드(복사가 필요한 파일) 정보 취득		
    response.setLocalFile(downloadLocalFile);
    response.setRemoteFile(remoteFile);
		
		try {
			String url = "";
			String protocol = "http";
			if (useHttps) {
				protocol = "https";
			}
			
			url = protocol + "://" + server;
			
			if (port != 80) {
				url = protocol + "://" + server + ":" + port;
			}
			
			// Adds a slash only when the path lacks one, so the host and the path are never joined
			// with two slashes.
			if (remoteFile.startsWith("/")) {
				url = url + remoteFile;
			} else {
				url = url + "/" + remoteFile;
			}
			
			//check fileSize
			long fileSize = FileDownloader.fetchContentLength(url, user, pass);
			response.setFileSize(fileSize);
			
			// The limit is inclusive and uses the length reported before the download, checked
			// against the inherited maxFileSize.
			if (fileSize >= maxFileSize) {
				//error
	      FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "N");

	      String error = fileConfig.getCollectName() + " [" + remoteFile + "] download failed. FileSize(" + fileSize + ") is too big.";
				logger4.error(error);
				response.setSuccess(false);
				response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.size.over"));
				response.setError(error);
				return response;
			}
			
			//download file
			DownloadResult downResponse = FileDownloader.download(url, downloadLocalFile.getName(), downloadLocalFile.getParent(), user, pass);
			
			if (downResponse.getSuccess()) {
			  logger4.info(fileConfig.getCollectName() + 
					  " [" + remoteFile + "]" + " has been downloaded successfully.");
			 response.setSuccess(true);
			 // Replaces the pre-download length with the size FileDownloader actually wrote.
			 response.setFileSize(downResponse.getFileSize());
			} else {
        if (downloadLocalFile.exists()) {
          boolean result = downloadLocalFile.delete();
          if(result == false) logger4.warn(fileConfig.getCollectName() + " [" + downloadLocalFile.getAbsoluteFile() + "] cannot delete.");
        }
				String error = fileConfig.getCollectName() + 
						" [" + remoteFile + "]" + " download failed.";
				logger4.error(error);
				response.setSuccess(false);
				// The user-facing message is the downloader's own error text, while the error
				// field gets the composed log line.
				response.setMessage(downResponse.getError());
				response.setError(error);
				return response;
			}
		} catch (UnsupportedEncodingException e) {
			logger4.error(e.getMessage());
			response.setSuccess(false);
			response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.enc.fail"));
			response.setError(e.getMessage());
			return response;
		} 

		return response;
	}
}
