/*
 * A timer task that names its thread, runs a new LicenseChecker each time and logs any exception.
 */
package com.selnolia.lsc.service.task;

import com.selnolia.lsc.service.license.LicenseChecker;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseRefreshTask extends TimerTask {
    private Logger logger = LogManager.getLogger(LicenseRefreshTask.class);

    @Override
    public void run() {
    	Thread.currentThread().setName(this.getClass().getSimpleName());
    	
	try {
	    // The checker's throttle timestamp is static, so it carries over even though each run
	    // creates a new instance.
	    LicenseChecker refresher = new LicenseChecker();
	    refresher.checkLicenses();
	} catch (Exception e) {
	    logger.error(e.getMessage(), e);
	}
    }
}
