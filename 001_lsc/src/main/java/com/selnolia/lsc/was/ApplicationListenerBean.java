/*
 * Starts the running parts of the application when the Spring context is refreshed, on top of the
 * data prepared at container startup. The servlet context is injected through ServletContextAware
 * before the event and is used only to find the Windows DLLs. On refresh it creates the default
 * group named by the localized message, and on Windows it loads the .NET bridge and starts the
 * assist service. It then checks licenses and starts log management and the service engine. Last
 * it resumes hash re-encryption, starts the servers, the collection scheduler and the ping pool,
 * in that order.
 */
package com.selnolia.lsc.was;

import com.selnolia.lsc.db.grpdev.service.GroupDeviceMgmtService;
import com.selnolia.lsc.db.log.service.LogDataManagementService;
import com.selnolia.lsc.db.tamper.service.TamperHashReencryptService;
import com.selnolia.lsc.monitor.collection.support.action.ping.NativeBridgePool;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.monitor.func.wmi.WmiSettings;
import com.selnolia.lsc.server.ServerManager;
import com.selnolia.lsc.service.ServiceEngineFactory;
import com.selnolia.lsc.service.license.LicenseChecker;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.Platform;

import java.io.File;
import java.util.Locale;

import javax.servlet.ServletContext;

import net.sf.jni4net.Bridge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.ServletContextAware;

public class ApplicationListenerBean implements ApplicationListener<ContextRefreshedEvent>, ServletContextAware {

	protected static final Logger logger = LogManager.getLogger(ApplicationListenerBean.class);

	private ServletContext servletContext;

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * The default group is created with the message for the JVM default locale, before any engine
	 * or server starts. The Windows modules load before the license check and engine start.
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {

		// Create default group
		String defaultGroupName = GlobalMessageSourceAccessor.instance().getMessage("lsc.group.default", Locale.getDefault());
		GroupDeviceMgmtService groupDeviceMgmtService = new GroupDeviceMgmtService();
		groupDeviceMgmtService.createDefaultGroup(defaultGroupName);

		if(Platform.WINDOWS){
			initializeWindowsModules();
			AssistService.getInstance().initialize();
		}

		LicenseChecker refresher = new LicenseChecker();
		refresher.checkLicenses();

		LogDataManagementService.instance().initialize();

		ServiceEngineFactory.getEngine().start();

		// 해쉬 재암호화 작업 재개
		TamperHashReencryptService.getInstance().resumeIfNeeded();

		// Server 기동
		ServerManager.startAll();
		// 수집 작업 초기화
		com.selnolia.lsc.monitor.engine.CollectScheduler.initialize();
		// Ping pool
		NativeBridgePool.getInstance().initPool();
	}

	/**
	 * WmiSettings.enabled becomes true once Bridge.init succeeds, even if neither DLL file exists.
	 * Each DLL is registered only when its file is present under WEB-INF/lib. Any exception sets
	 * the flag to false and is only logged at info level.
	 */
	private void initializeWindowsModules() {

		Bridge.setVerbose(false);
		try {
			Bridge.init();

			File dllFile = new File(servletContext.getRealPath("/WEB-INF/lib/RenlaVel.j4n.dll"));
			if (dllFile.exists()) {
			    Bridge.LoadAndRegisterAssemblyFrom(dllFile);
				logger.info("RenlaVel dll initialized.");
			}
			File pingDllFile = new File(servletContext.getRealPath("/WEB-INF/lib/WelriRix.j4n.dll"));
			if (pingDllFile.exists()) {
    			Bridge.LoadAndRegisterAssemblyFrom(pingDllFile);
				logger.info("WelriRix dll initialized.");
			}
		    WmiSettings.enabled = true;
		} catch(Exception e) {
		    WmiSettings.enabled = false;
			logger.info("RenlaVel scripting initialized.");
		}
	}
}
