/*
 * Callback contract for FtpServerManager.dispatchEvent: handleEvent per completed upload,
 * handleError for any exception handleEvent throws.
 */
package com.selnolia.lsc.server.ftp.handler;

import com.selnolia.lsc.server.ftp.FtpServerManager;
import com.selnolia.lsc.server.ftp.TransferEvent;

public interface TransferEventHandler {
	void handleEvent(FtpServerManager ftpServerManager, TransferEvent event);
	void handleError(FtpServerManager ftpServerManager, Exception exception);
}
