/*
 * Downloads one remote file over SFTP into a local file and reports the outcome in a
 * FileDownloadResponse. execute lists the remote path to confirm it exists and to read its size,
 * rejects files at or above maxFileSize, and only then downloads into the local file chosen by
 * fetchFile. The host comes from monitorConfig, and the port, credentials and path come from
 * fileConfig, both inherited from FileCollectMethod. The SftpClient opened here is disconnected in
 * the finally block whichever branch returns.
 */
package com.selnolia.lsc.monitor.collection.support.action.file.method;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.selnolia.lsc.db.log.service.FileCollectHistoryService;
import com.selnolia.lsc.monitor.collection.support.action.file.response.FileDownloadResponse;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.utils.network.SftpClient;

import java.io.File;
import java.util.Vector;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScpFileDownloadAction extends FileCollectMethod {
	private Logger logger6 = LogManager.getLogger(ScpFileDownloadAction.class);
	public ScpFileDownloadAction(MonitorConfiguration monitorConfig) {
		super(monitorConfig);
	}

	@Override
	public FileDownloadResponse execute() {
		FileDownloadResponse response = new FileDownloadResponse();
		String server = monitorConfig.getDeviceIp();
		// NumberUtils.toInt returns 0 when the target is null or not numeric, so the port then
		// becomes 0.
		int port = NumberUtils.toInt(fileConfig.getTarget());
		String user = fileConfig.getUserId();
		String pass = fileConfig.getPassword();
		String remoteFile = fileConfig.getTargetFile();

		// Both paths are recorded before connecting, so every failure response, including one
		// built by handleError, still carries them.
		File downloadLocalFile = fetchFile(remoteFile);
		response.setLocalFile(downloadLocalFile);
		response.setRemoteFile(remoteFile);
		
		SftpClient scpExecutor = null;
		try {
			scpExecutor = new SftpClient(user, pass, server, port);
			Vector<ChannelSftp.LsEntry> v = scpExecutor.listFiles(remoteFile);
			// The not-found and oversize branches are the only ones here that mark the collect
			// history with status N for this collect id and target date.
			if( v==null || v.size()==0 ) {
				FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "N");
				String error = fileConfig.getCollectName() + " [" + remoteFile + "] download failed. File not found.";
				logger6.error(error);
				response.setSuccess(false);
				response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.exist.error"));
				response.setError(error);
				return response;
			}
			ChannelSftp.LsEntry e = v.get(0);
			long fileSize = e.getAttrs().getSize();

			response.setFileSize(fileSize);
			
			// The comparison is inclusive: with a maxFileSize of 100, a file of exactly 100 bytes
			// is rejected without being downloaded.
			if( fileSize >= maxFileSize ) {
				FileCollectHistoryService.instance().updateFileHistoryStatus(fileConfig.getCollectId(), fileConfig.getTargetDate(), "N");
				String error = fileConfig.getCollectName() + " [" + remoteFile + "] download failed. FileSize(" + fileSize + ") is too big.";
				logger6.error(error);
				response.setSuccess(false);
				response.setMessage(messageSource.getMessage("lsc.monitor.collect.support.file.size.over"));
				response.setError(error);
				return response;
			}

			boolean success = scpExecutor.download(remoteFile, downloadLocalFile.getAbsolutePath());
			if( success==true ) {
				logger6.info( fileConfig.getCollectName() + " [" + remoteFile + "] has been downloaded successfully." );
				response.setSuccess(true);
				return response;
			} else {
				// A failed transfer may leave a partial local file, so it is removed; if the
				// delete fails, only a warning is logged and the failure response is still
				// returned.
				if( downloadLocalFile.exists() )	{
					boolean result = downloadLocalFile.delete();
					if( !result ) logger6.warn(fileConfig.getCollectName() + " [" + downloadLocalFile.getAbsoluteFile() + "] cannot delete." );
				}
				String error = fileConfig.getCollectName() + " [" + remoteFile + "] download failed. error=" + scpExecutor.getLastError();
				logger6.error(error);
				response.setSuccess(false);
				response.setMessage(scpExecutor.getLastError());
				response.setError(error);
				return response;
			}
		} catch(JSchException e) {
			logger6.error(e.getMessage());
			// A JSchException from connecting, listing or downloading is handed to the inherited
			// handleError, which builds the returned response.
			return handleError(response, e);
		} finally {
			if( scpExecutor!=null ) scpExecutor.disconnect();
		}
	}
}
