/*
 * Downloads one remote file over FTP into the local file chosen by fetchFile and reports the
 * outcome in a FileDownloadResponse. execute connects, logs in and checks the remote listing and
 * the size limit. It then hands the transfer to downloadFile, which resumes an existing partial
 * local file when failed-file reload is on for the collect type and otherwise writes a new file.
 * Checks that fail before the transfer set the history status to "N", a failed transfer deletes
 * the local file, and IOExceptions go through handleError. The finally block logs out and
 * disconnects whenever the client is still connected.
 */
package com.selnolia.lsc.monitor.collection.support.action.file.method;

import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.monitor.collection.support.action.file.response.FileDownloadResponse;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.engine.service.FailedFileReloadPolicy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*******************************************
 * FileCollectMethod을 상속받은 FTP방식의 파일수집 구현 클래스
 *******************************************/
public class FtpFileMethod extends FileCollectMethod {

	private Logger logger2 = LogManager.getLogger(FtpFileMethod.class);	
	
	/******************************************
	 * 생성자함수
	 ******************************************/
	public FtpFileMethod(MonitorConfiguration monitorConfig) {
		super(monitorConfig);
	}

	/******************************************
	 * 파일 다운로드 실행 함수
	 * @return the file download message
	 ******************************************/
	@Override
	public FileDownloadResponse execute() {
		FileDownloadResponse response = new FileDownloadResponse();
		
		String server = monitorConfig.getDeviceIp();
		// NumberUtils.toInt returns 0 for a missing or non-numeric target.
		int port = NumberUtils.toInt(fileConfig.getTarget());

		String user = fileConfig.getUserId();
		String pass = fileConfig.getPassword();
		
		String remoteFile = fileConfig.getTargetFile();
    // Runs before connecting, so the history row holds status "I" and the local path even if the
    // connection later fails.
    File downloadLocalFile = fetchFile(remoteFile); //다운로드(복사가 필요한 파일) 정보 취득		
    response.setLocalFile(downloadLocalFile);
    response.setRemoteFile(remoteFile);

		OutputStream outputStream = null;

		FTPClient ftpClient = new FTPClient();
		try {
			ftpClient.connect(server, port);
			
			boolean loggedIn;
			// Falls back to an anonymous login when the user or password is null or empty.
			if(user != null && pass != null && !user.isEmpty() && !pass.isEmpty()) {
				loggedIn = ftpClient.login(user, pass);
			} else {
				loggedIn = ftpClient.login("anonymous", "");
			}
			if (!loggedIn) {
				// Throwing here sends a refused login through handleError. For reply 530 the
				// message "FTP login failed. reply_code=530" matches none of the earlier checks
				// but contains "530", so it maps to the auth-fail message.
				throw new IOException("FTP login failed. reply_code=" + ftpClient.getReplyCode());
			}
			// Passive mode is switched on only for collect type "FPS"; every other type keeps the
			// client's default active mode.
			if (fileConfig.getCollectType().equals("FPS")) {
				ftpClient.enterLocalPassiveMode();
			}
			
			//setFiletype => binary
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			
			// An empty listing counts as a missing file. When the listing has entries, only the
			// first one supplies the size.
			FTPFile[] files = ftpClient.listFiles(remoteFile);
			
			if (files.length == 0) {	// ftp get file하기 전에 remoteFile이 존재하는지 확인
				FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "N");
				String error = fileConfig.getCollectName() + 
						" [" + remoteFile + "]" + " download failed. File not found.";
				logger2.error(error);
				response.setSuccess(false);
				response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.exist.error"));
				response.setError(error);
				return response;
			}
			
			//check fileSize
			FTPFile targetFile = files[0];
			long fileSize = targetFile.getSize();
			response.setFileSize(fileSize);
			
			// The limit is inclusive, so a file of exactly maxFileSize is rejected. The inherited
			// default is 4294967296 bytes when "file_max_size" is not numeric.
			if (fileSize >= maxFileSize) {
        //error (파일size가 너무 크면 수행하지 않는다)
        FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "N");
				
        String error = fileConfig.getCollectName() + " [" + remoteFile + "] download failed. FileSize(" + fileSize + ") is too big.";
				logger2.error(error);
				response.setSuccess(false);
				response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.size.over"));
				response.setError(error);
				return response;
			}

	    // downloadFile opens and closes its own output stream.
	    boolean success = downloadFile(downloadLocalFile, remoteFile, outputStream, ftpClient);
				  
			// Read right after the transfer so that a failure message carries the server's last
			// reply.
			int reply = ftpClient.getReplyCode();
			
			if (success) {
	      logger2.info(fileConfig.getCollectName() + 
	          " [" + remoteFile + "]" + " has been downloaded successfully.");
	      response.setSuccess(true);
			} else {
			  // Removes whatever was written, so no partial file remains at the local path.
			  if (downloadLocalFile.exists()) {
          boolean result = downloadLocalFile.delete();
	        if(result == false) logger2.warn(fileConfig.getCollectName() + " [" + downloadLocalFile.getAbsoluteFile() + "] cannot delete.");
			  }
				String error = fileConfig.getCollectName() + 
		        " [" + remoteFile + "]" + " download failed. reply_code=" + reply;
				logger2.error(error);
				response.setSuccess(false);
				// This message is the raw reply code, not a localized text.
				response.setMessage("code=" + reply);
				response.setError(error);
			}
		} catch (IOException e) {
			logger2.error(e.getMessage());
			// The finally block still runs after this return and closes the connection.
			return handleError(response, e);
		} finally {
			// Errors while closing are only logged; the response already built is returned
			// unchanged.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (ftpClient.isConnected()) {
					ftpClient.logout();
					ftpClient.disconnect();
				}
			} catch (IOException e) {
				logger2.error("Error2: " + e.getMessage(), e);
			}
		}
		
		return response;
	}

  /******************************************
   * [내부 함수] FTP Client를 통한 파일 다운로드 함수
   * @param downloadLocalFile
   * @param remoteFile
   * @param outputStream
   * @param ftpClient
   * @return the true, false
   * @throws IOException
   ******************************************/
  private boolean downloadFile(File downloadLocalFile, String remoteFile, OutputStream outputStream, FTPClient ftpClient) throws IOException {
    // With reload on and a local file present, the file is opened in append mode and the restart
    // offset is set to its length. For example, a 1000-byte partial file makes the server send
    // from byte 1000 onward. Every other branch opens without append, which truncates any existing
    // file.
    boolean success = false;
    if (FailedFileReloadPolicy.getInstance().isReloadEnabledFor(fileConfig.getCollectType())) {
      if (downloadLocalFile.exists()) {
        //재다운로드(재수집) 요청시...
        try {
          outputStream = new BufferedOutputStream(new FileOutputStream(downloadLocalFile, true));
          //FTP 서버에서 해당 옵션을 지원해야만 가능함.
          ftpClient.setRestartOffset(downloadLocalFile.length());
          success = ftpClient.retrieveFile(remoteFile, outputStream);
        } finally {
          if (outputStream != null) {
            outputStream.close();
          }
          outputStream = null;
        }
      } else {
        //대상 파일이 없다면, 정상 수집 경우와 동일하게 진행함.
        outputStream = new BufferedOutputStream(new FileOutputStream(downloadLocalFile));
        success = ftpClient.retrieveFile(remoteFile, outputStream);
        outputStream.close();
      }
    } else {
      //일반적인 파일 다운로드의 경우
      outputStream = new BufferedOutputStream(new FileOutputStream(downloadLocalFile));
      success = ftpClient.retrieveFile(remoteFile, outputStream);
      outputStream.close();
    }
    return success;
  }
}
