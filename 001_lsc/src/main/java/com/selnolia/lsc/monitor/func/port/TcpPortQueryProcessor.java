/*
 * Checks a port by opening a plain TCP connection to the given IP on the port number held in the
 * polling configuration target. It reports one value, named after the port, whose content is the
 * OK or FAIL status code.
 */
package com.selnolia.lsc.monitor.func.port;

import com.selnolia.lsc.monitor.configuration.MonitorParamConfig;
import com.selnolia.lsc.monitor.configuration.ServiceConfiguration;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.monitor.status.MonitorStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpPortQueryProcessor implements PortQueryProcessor {
	
	protected static final Logger logger = LogManager.getLogger(TcpPortQueryProcessor.class);
	
	/**
	 * Connect timeout in milliseconds, the unit Socket.connect takes.
	 */
	protected final int connectTimeout = 5000;
	
	@Override
	public PluginResult queryPort(String Ip, ServiceConfiguration pollingConfig, MonitorParamConfig monitorModParam) throws Exception {
		
		PluginResult response = new PluginResult();
		ModPluginResponseObject object = null;
		// A non-numeric target throws NumberFormatException here, before the try, so the exception
		// reaches the caller instead of becoming a FAIL result.
		Integer port = Integer.valueOf(pollingConfig.getTarget());
		
		try {
			// isPortOpen either returns true or throws, so a refused, unreachable or timed-out
			// connection ends in the catch block. That block marks the result unsuccessful, keeps
			// the exception message and still attaches a FAIL value.
			if (isPortOpen(Ip, port)) {
				object = buildResultObject(port, MonitorStatus.OK);
			}
			else {
				object = buildResultObject(port, MonitorStatus.FAIL);
			}
			
			response.setSuccess(true);
		} catch (Exception e) {
			response.setSuccess(false);
			response.setErrorMessage(e.getMessage());
			
			object = buildResultObject(port, MonitorStatus.FAIL);
		}

		response.setResponse(object);
		
		return response;
	}
	
	/**
	 * connect socket
	 * 
	 * @param ip
	 * @param port
	 * @return
	 */
	private boolean isPortOpen(String ip, int port) throws IOException {

		Socket socket = null;

		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), connectTimeout);
			socket.close();
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

	/**
	 * build result object
	 * 
	 * @param port
	 * @param status
	 * @return
	 */
	private ModPluginResponseObject buildResultObject(Integer port, MonitorStatus status) {
		
		ModPluginResponseObject object = new ModPluginResponseObject();
		ModValueObject resultObject = new ModValueObject();
		// For port 8080 the value is named "8080" and holds the status code as text.
		resultObject.setValue(status.getValue() + "");
		resultObject.setDisplayUsed("1");
		resultObject.setName(port + "");
		object.addValue(resultObject);

		return object;
	}

}
