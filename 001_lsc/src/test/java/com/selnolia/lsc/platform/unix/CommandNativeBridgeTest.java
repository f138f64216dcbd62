package com.selnolia.lsc.platform.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.icmp4j.Icmp4jUtil;
import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;
import org.icmp4j.platform.NativeBridge;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;
import com.selnolia.lsc.monitor.func.icmp.ping.PingExecutor;

/**
 * The ping command bridge (ping_command_enabled=1) under PingExecutor.pingOnce, the Linux branch of
 * the ping monitor: a real echo to 127.0.0.1, and a timeout read from recorded ping output, as
 * no loopback address fails (the addresses in it are only text).
 */
public class CommandNativeBridgeTest {

	@BeforeClass
	public static void home() {
		TestHome.get();
	}

	@After
	public void resetBridge() {
		// Without this reset, later tests in the same JVM would keep pinging through whichever
		// bridge the last test installed.
		Icmp4jUtil.setNativeBridge(null);
	}

	@Test
	public void pingOnceGetsReplyFromLoopback() {
		CommandNativeBridge bridge = new CommandNativeBridge();
		// initialize() runs before the bridge is installed, so the first request already goes
		// through a ready bridge.
		bridge.initialize();
		Icmp4jUtil.setNativeBridge(bridge);

		IcmpPingResponse response = new PingExecutor().pingOnce("127.0.0.1", 3);

		assertTrue(response.getErrorMessage(), response.getSuccessFlag());
		assertEquals("127.0.0.1", response.getHost());
		assertTrue(response.getTtl() > 0);
		// formatResponse must produce the familiar reply line, with 32 data bytes for the default
		// request.
		assertTrue(IcmpPingUtil.formatResponse(response).startsWith("Reply from 127.0.0.1: bytes=32 "));
	}

	@Test
	public void noReplyIsTimeout() {
		// Exit code 1 together with the "0 received" statistics line is the no-reply case that
		// parseOutput has to recognise.
		Icmp4jUtil.setNativeBridge(new RecordedBridge(1, "PING 127.0.0.2 (127.0.0.2) 32(60) bytes of data.", "",
				"--- 127.0.0.2 ping statistics ---", "1 packets transmitted, 0 received, 100% packet loss, time 0ms"));

		IcmpPingResponse response = new PingExecutor().pingOnce("127.0.0.2", 3);

		assertFalse(response.getSuccessFlag());
		assertTrue(response.getTimeoutFlag());
		// The 3 passed to pingOnce appears in the message as 3000 msecs.
		assertEquals("Timeout reached in 3000 msecs", response.getErrorMessage());
	}

	/**
	 * Answers every request with the given ping output, read by CommandNativeBridge.
	 */
	private static class RecordedBridge extends NativeBridge {
		private final int exitCode;
		/**
		 * The lines are returned to the parser for every request, whatever the host.
		 */
		private final List<String> lines;

		RecordedBridge(int exitCode, String... lines) {
			this.exitCode = exitCode;
			this.lines = Arrays.asList(lines);
		}

		@Override
		public IcmpPingResponse executePingRequest(IcmpPingRequest request) {
			// Wraps the lines in a CommandNativeBridge.Result with the request's timeout, so only
			// the parsing runs and no ping process is started.
			return CommandNativeBridge.parseOutput(request.getHost(), request.getTimeout(),
					new CommandNativeBridge.Result(exitCode, lines, request.getTimeout()));
		}
	}
}
