/*
 * Logs heap usage when an OutOfMemoryError is caught and sends an alert mail at most once per 60
 * seconds. handleOutOfMemory logs the usage and asks shouldSendAlert for permission, then calls
 * sendHeapErrorMail, which builds and sends the mail on a separate thread and waits for it. The
 * last-alert time is static and guarded by the class lock, so all instances share one rate limit.
 */
package com.selnolia.lsc.server.syslog.net;

import com.selnolia.lsc.db.collect.vo.AlertMailMgmtVO;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.mail.MailSender;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ResourceUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapErrorHandler {
	protected static Logger logger = LogManager.getLogger(HeapErrorHandler.class);
	/**
	 * Time of the last permitted alert. It stays null until the first alert and is shared by every
	 * instance.
	 */
	protected static Date lastAlertDate = null;
	protected static MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
	
	public void handleOutOfMemory(OutOfMemoryError error) {
		MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();  
	    // Converts bytes to whole mebibytes by integer division, so a 536870912-byte maximum logs
	    // as 512M.
	    long maxMemory = heapUsage.getMax() / 1024 / 1024;
	    long usedMemory = heapUsage.getUsed() / 1024 / 1024;
	    logger.error("OutOfMemoryError - Memory Use :" + usedMemory + "M/" + maxMemory + "M");
	    
	    try {
			if (shouldSendAlert()) {
				// If the thread is interrupted during this one-second pause, the mail is skipped.
				Thread.sleep(1000);
				sendHeapErrorMail();
			}
		} catch (InterruptedException e) {
		}
	}
	
	protected void sendHeapErrorMail() {
		try {
			Thread t = new Thread() {
				public void run() {
					String heapErrorSubject = 
						GlobalMessageSourceAccessor.instance().
							getMessage("lsc.sys.alert.subject.heaperror", Locale.getDefault());
					String heapErrorMessage = ResourceUtil.readResourceTemplateFile("heap_error");
					String alertDate = DateUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
					
					AlertMailMgmtVO mailVo = new AlertMailMgmtVO(alertDate);
					mailVo.setAlertMailEventType("2");
					mailVo.setAlertMailEventDetailType(3); 
					mailVo.setCollectName("Syslog Heap Error");
					mailVo.setSubject(heapErrorSubject);
					mailVo.setMessage(heapErrorMessage);
					mailVo.setAcquireJudgeCount(null);
					
					boolean sent = MailSender.sendAlert(mailVo);
					if (sent) {
						logger.info("OOM error mail => sent successfully.");
					} else {
						logger.info("OOM error mail => unsent or failed.");
					}
				}
			};
			
			t.start();
			// Blocks the caller until the mail attempt finishes, so handleOutOfMemory returns only
			// after the mail is sent or fails.
			t.join();
		} catch (InterruptedException e) {
			logger.error(e.getMessage(), e);
		}
	}

	protected boolean shouldSendAlert() {
		synchronized (HeapErrorHandler.class) {
			if (lastAlertDate == null) {
				lastAlertDate = new Date();
				return true;
			} else {
				Date now = new Date();
				long elapsedTime = now.getTime() - lastAlertDate.getTime();
				// Elapsed time is truncated to whole seconds: 59999 ms gives 59 and is refused,
				// while 60000 ms passes and restarts the window.
				if ((elapsedTime / 1000) >= 60) {
					lastAlertDate = new Date();
					return true;
				}
			}
		}
		return false;
	}
}
