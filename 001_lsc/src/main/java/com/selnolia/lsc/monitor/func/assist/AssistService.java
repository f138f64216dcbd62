/*
 * Manages an optional local helper service on Windows and decides whether monitoring components
 * may use it. initialize registers and starts the service with sc commands, and only a successful
 * start sets the started flag, which stopService also checks. isComponentEnabled first asks
 * isAssistAvailable, which combines the assist_mode and assist_debug settings with the started
 * flag and a health check, then reads a per-component on/off setting. checkHealth throttles calls
 * to pingHealthEndpoint with a stopwatch and caches the last result, under the class lock.
 */
package com.selnolia.lsc.monitor.func.assist;

import com.selnolia.lsc.utils.https.RestClient;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.ExecResponse;
import com.selnolia.lsc.utils.system.ExecuteUtil;
import com.selnolia.lsc.utils.system.Platform;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class AssistService {
	
	private static final Logger logger = LogManager.getLogger(AssistService.class);
	
	/* Singleton */
	private static AssistService instance = null;
	
	/**
	 * Used in every sc command and in the executable path; replaced by the assist_svc_name setting
	 * in the constructor.
	 */
	private String serviceName = "LscAssistService";
	/**
	 * Set only when startService succeeds; gates isAssistAvailable outside debug mode and gates
	 * stopService.
	 */
	private boolean started = false;
	
	/**
	 * Null until the first health check; afterwards it measures time since the last ping.
	 */
	private StopWatch healthStopWatch = null;
	/**
	 * Last ping result, returned between pings.
	 */
	private boolean healthy = false;
	
	public static enum Component {
		SNMP,
		PING,
		TRACE,
		WMI,
		WMM
	}
	
	/**
	 * The whole check runs under the class lock, so concurrent callers get one shared instance;
	 * the constructor is public, so other instances can still be made, each with its own started
	 * flag and health state.
	 */
	public static AssistService getInstance() {
		synchronized (AssistService.class) {
			if (instance == null) {
				instance = new AssistService();
			}
		}
		return instance;
	}

	public AssistService() {
		this.serviceName = ApplicationConfigUtil.getConfigValue("assist_svc_name", "LscAssistService");
	}
	
	public boolean isComponentEnabled(Component component) {
		if (!isAssistAvailable()) {
			return false;
		}
		String propertyName = "";
		switch(component) {
		case SNMP:
			propertyName = "assist_component_snmp";
			break;
		case PING:
			propertyName = "assist_component_ping";
			break;
		case TRACE:
			propertyName = "assist_component_trace";
			break;
		case WMI:
			propertyName = "assist_component_wmi";
			break;
		case WMM:
			propertyName = "assist_component_wmm";
			break;
		default:
			return false;
		}
		// A missing setting counts as enabled (default 1); any value other than 1 disables the
		// component.
		int enabled = ApplicationConfigUtil.getIntValue(propertyName, 1);
		return (enabled == 1);
		
	}
	private boolean isAssistAvailable() {
		int debug = ApplicationConfigUtil.getIntValue("assist_debug", 0);
		// Debug mode skips the mode and started checks and relies only on the health check.
		if (debug == 1) {
			return checkHealth();  
		}
		String mode = ApplicationConfigUtil.getConfigValue("assist_mode", "disabled");
		if (mode.equals("disabled")) {
			return false;
		}
		if (!started) {
			return false;
		}
		// The always mode trusts a started service without pinging it.
		if (mode.equals("always")) {
			return true;
		}
		// Any mode containing auto requires a passing health check; any other mode that is not
		// disabled counts as available once started.
		if (mode.contains("auto")) {
			if (!checkHealth()) {
				return false;
			}
		}
		return true;
	}

	
	public void initialize() {
		if (!Platform.WINDOWS) {
			return;
		}
		// Registration runs first so startService has a service to start; the start is still
		// attempted if registration fails or the binary is missing.
		registerService();
		startService();
	}
	
	private boolean checkHealth() {
		// stopWatch를 이용해 assist_hc_intv(초) 간격으로 체크

		synchronized (AssistService.class) {
			// The first call pings immediately and starts the stopwatch, even when assist_hc_intv
			// is 0.
			if (healthStopWatch == null) {
				healthStopWatch = new StopWatch();
				healthStopWatch.start();
				healthy = pingHealthEndpoint(); 
				return healthy;
			}
			
			// Read again on each call, in seconds, default 60.
			int intv = ApplicationConfigUtil.getIntValue("assist_hc_intv", 60);
			if (intv == 0) { // 항상 true 리턴
				return true;
			}
			
			// getTime() returns a long in milliseconds, so dividing by 1000 truncates to whole
			// seconds before widening to double; 59999 ms counts as 59 s and does not trigger a
			// ping at interval 60.
			double elapsedSec =  healthStopWatch.getTime() / 1000;
			if (elapsedSec >= intv) {
				// Resetting before starting restarts the timing from zero for the next interval.
				healthStopWatch.reset();
				healthStopWatch.start();
				healthy = pingHealthEndpoint(); 
			} 
			return healthy;
		}
	}

	/**
	 * 서비스 등록
	 */
	private void registerService() {
		try {
			// The executable is expected at <home>/sbin/<serviceName>.exe.
			String assistService = new StringBuilder(String.valueOf(ApplicationConfigUtil.getHomeDirectory()))
					.append("/sbin/").append(serviceName).append(".exe").toString();
			if (!new File(assistService).exists()) {
				logger.info("LscAssistService binary is not bundled.");	
				return;
			}
			// The space after binPath= is part of sc's argument syntax.
			String command = String.format("%s %s binPath= \"%s\"", "sc create", serviceName, assistService);
			ExecResponse execResponse = ExecuteUtil.executeCommand(command);
			// Both 0 and 1073 are logged as success, so registering a service that already exists
			// is not reported as a failure.
			if (execResponse.getExitVal() != 0 
					&& execResponse.getExitVal() != 1073 ) { // ERROR_SERVICE_EXISTS == 1073 (0x431)
				logger.warn(execResponse.getOutputString());
				logger.warn(new StringBuilder("LscAssistService register failed. code=").append(execResponse.getExitVal()).toString());
			} else {
				logger.info(execResponse.getOutputString());
				logger.info(new StringBuilder("LscAssistService register success. code=").append(execResponse.getExitVal()).toString());
			}
		} catch (Exception e) {
			logger.error("LscAssistService register failed");
			logger.error(e.getMessage(), e); 
		}
	}

	/**
	 * 서비스 시작
	 */
	private void startService() {
		try {
			String command = String.format("%s %s", "sc start", serviceName);
			ExecResponse execResponse = ExecuteUtil.executeCommand(command);
			// Exit code 1056 is handled like 0: it is logged as success and sets started.
			if (execResponse.getExitVal() != 0 
					&& execResponse.getExitVal() != 1056 ) { // 1056 (0x420)
				logger.warn(execResponse.getOutputString());
				logger.warn(new StringBuilder("LscAssistService start failed. code=").append(execResponse.getExitVal()).toString());
			} else {
				logger.info(execResponse.getOutputString());
				logger.info(new StringBuilder("LscAssistService start success. code=").append(execResponse.getExitVal()).toString());
				started = true;
			}
		} catch (Exception e) {
			logger.error("LscAssistService start failed");
			logger.error(e.getMessage(), e); 
		}
	}

	/**
	 * 서비스 정지
	 */
	public void stopService() {
		if (!Platform.WINDOWS) {
			return;
		}
		// Skipped when this instance never started the service successfully.
		if (!started) {
			return;
		}
		try {
			String command = String.format("%s %s", "sc stop", serviceName);
			ExecResponse execResponse = ExecuteUtil.executeCommand(command);
			// 1062 is logged as success like 0; started is left unchanged in every case.
			if (execResponse.getExitVal() != 0 
					&& execResponse.getExitVal() != 1062 ) { // 1062 (0x426)
				logger.warn(new StringBuilder("LscAssistService stop failed. code=").append(execResponse.getExitVal()).toString());
				logger.warn(execResponse.getOutputString());
			} else {
				logger.info(new StringBuilder("LscAssistService stop success. code=").append(execResponse.getExitVal()).toString());
				logger.info(execResponse.getOutputString());
			}
		} catch (Exception e) {
			logger.error("LscAssistService stop failed");
			logger.error(e.getMessage(), e); 
		}
	}
	
	public String getServiceUrl() {
		final String port = ApplicationConfigUtil.getConfigValue("assist_svc_port", "64000");
		// Always points at localhost; the port comes from assist_svc_port, default 64000.
		final String serviceAddpress = String.format("http://localhost:%s", port); 
		return serviceAddpress;

	}
	
	public boolean pingHealthEndpoint() {
		// Request body object with a single empty payload field.
		class HealthRequest {
			public String payload = "";
		}
		HealthRequest request = new HealthRequest();
		try {
			String endPoint = String.format("%s/health/alive", getServiceUrl());
			HttpHeaders headers = new HttpHeaders();
			MediaType mediaType = new MediaType("application", "json", Charset.forName("UTF-8"));
			headers.setContentType(mediaType);
			RestClient restApiCaller = new RestClient();
			// Sent as a POST with a UTF-8 JSON content type to <service URL>/health/alive.
			ResponseEntity<Map> response = restApiCaller.exchange
					(endPoint, request, headers, HttpMethod.POST);
			
			// Only status 200 counts as healthy.
			if (response.getStatusCode() == HttpStatus.OK ) {
				logger.info(new StringBuilder("health-check").append(", sc=").append(response.getStatusCode()).toString());
				return true;
			}
			
			// For other statuses the message field of the body is logged; a null body throws a
			// NullPointerException, which the catch below turns into false.
			String message = (String)(response.getBody().get("message"));
			logger.error(new StringBuilder("health-check").append(", sc=").append(response.getStatusCode()).append(", message=").append(message).toString());
		} catch (Exception e)  {
			// Connection and parsing failures are logged and reported as unhealthy.
			logger.error(e.getMessage());
		}
		
		return false;
	}
	
}
