/*
 * Creates SNMP4J sessions, each on its own UDP transport. Each transport binds to a port taken
 * from a counter that cycles through a fixed range and is shared by all threads. The timeout model
 * is chosen from the PDU type and the configured retry count. A session is already listening when
 * initSnmpInstance returns, and closeSnmpInstance releases it.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.selnolia.lsc.utils.system.ApplicationConfigUtil;
import com.selnolia.lsc.utils.system.Platform;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.DefaultTimeoutModel;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.AbstractTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpInstance {

	protected static final Logger logger = LogManager.getLogger(SnmpInstance.class);

	/**
	 * Default per-retry timeout in milliseconds, used when snmp_internal_retry_timeout is not
	 * configured.
	 */
	protected static final int RETRY_REQUEST_TIMEOUT = 1000;

	/** port range start */
	private static final int PORT_START = 16000;
	/** port range end */
	private static final int PORT_END = 65000;

	/**
	 * Default listen socket timeout, applied only on Windows.
	 */
	private static final int LISTEN_SOCKET_TIMEOUT = 100;
	/**
	 * Holds the last port handed out, so the first call gets 16001.
	 */
	private static final AtomicInteger _portNumber = new AtomicInteger(PORT_START);
	private static final Object lock = new Object();

	/**
	 * Constructor
	 */
	private SnmpInstance() {
		// use for static
	}

	/**
	 * Retry timeout model
	 */
	static class RetryTimeoutModel extends DefaultTimeoutModel {

		@Override
		public long getRetryTimeout(int retryCount, int totalNumberOfRetries, long targetTimeout) {

			// Each retry waits the smaller of the target timeout and this value: with 3000 and
			// 1000 it waits 1000, and with 500 and 1000 it waits 500.
			int retryTimeout = ApplicationConfigUtil.getIntValue("snmp_internal_retry_timeout", RETRY_REQUEST_TIMEOUT);

			if (targetTimeout <= retryTimeout) {
				return targetTimeout;
			}

			return retryTimeout;
		}

		@Override
		public long getRequestTimeout(int totalNumberOfRetries, long targetTimeout) {

			// The whole request is bounded by the target timeout, however many retries it allows.
			return targetTimeout;
		}
	}

	/**
	 * cycle port range from 16000~65000.
	 * 
	 * @return
	 */
	private static int getAvailablePort() {
		
		int maxTries = (PORT_END - PORT_START) + 1;

		for (int i = 0; i < maxTries; i++) {
			
			int currentPort;
			// Increment and wrap run under one monitor so no thread hands out a value past 65000;
			// at 65000, the next call gets 16001.
			synchronized (lock) {
				currentPort = _portNumber.incrementAndGet();
				if (currentPort > PORT_END) {
					_portNumber.set(PORT_START);
					currentPort = _portNumber.incrementAndGet();
				}
			}
			// check if available
			if (isPortAvailable(currentPort)) {
				logger.debug("{} found available port={}", Thread.currentThread().getName(), currentPort);
				return currentPort;
			}
		}

		throw new IllegalStateException("No available UDP port in range " + PORT_START + "-" + PORT_END);
	}

	/**
	 * check port availability
	 * 
	 * @param port
	 * @return
	 */
	private static boolean isPortAvailable(int port) {
		// The probe socket closes on exit, which frees the port for the transport that binds it
		// next.
		try (DatagramSocket socket = new DatagramSocket(port)) {
			socket.setReuseAddress(true);
			return true;
		} catch (SocketException e) {
			logger.debug("udp port is not available. port={}, msg={}", port, e.getMessage());
			return false;
		}
	}

	/**
	 * get socket timeout
	 * 
	 * @return
	 */
	private static int getListenSocketTimeout() {

		int timeout = ApplicationConfigUtil.getIntValue("snmp_listen_socket_timeout", LISTEN_SOCKET_TIMEOUT);
		// Zero or negative settings fall back to 100.
		return timeout > 0 ? timeout : LISTEN_SOCKET_TIMEOUT;
	}

	/**
	 * create UDP transport mapping
	 * 
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	private static AbstractTransportMapping<? extends Address> createUdpTransportMapping() throws IOException {
		
		int port = getAvailablePort();
		UdpAddress udpAddress = new UdpAddress("0.0.0.0/" + port);
		// The second argument asks SNMP4J to reuse the address when binding.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(udpAddress, true);

		// keep the default socket timeout unless the operating system is Windows
		if (Platform.WINDOWS) {
			transport.setSocketTimeout(SnmpInstance.getListenSocketTimeout());
		}
		return transport;
	}

	/**
	 * 
	 * @param pduType
	 * @return
	 * @throws IOException
	 */
	public static Snmp initSnmpInstance(MessageDispatcher messageDispatcher, int pduType) throws IOException {

		AbstractTransportMapping<? extends Address> transport = createUdpTransportMapping();
		Snmp snmp = new Snmp(messageDispatcher, transport);
		int retryCount = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_internal_retry_count"), 0);

		// GETBULK requests, and a snmp_internal_retry_count that is missing, unparsable or zero,
		// get SNMP4J's default timeout model.
		if (pduType == PDU.GETBULK || retryCount == 0) {
			snmp.setTimeoutModel(new DefaultTimeoutModel());
		} else {
			snmp.setTimeoutModel(new RetryTimeoutModel());
		}

		// Starts receiving on the transport; no response can be received before this call.
		snmp.listen();
		return snmp;
	}

	/**
	 * close snmp instance
	 * 
	 */
	public static void closeSnmpInstance(Snmp snmp) {

		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException e) {
				// Close failures are logged rather than thrown, and a null session is ignored.
				logger.error(e.getMessage(), e);
			}
		}
	}
}
