/*
 * Checks that PingExecutor.parsePingResult turns a JSON ping summary into an IcmpPingResponse. The
 * suite home is prepared once before any test. A request for the loopback host is then built, and
 * a summary holding one successful and one timed-out reply is parsed so its fields can be compared
 * one by one.
 */
package com.selnolia.lsc.monitor.func.icmp.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.lsc.TestHome;

/**
 * The JSON result of the Pinger library / assist service read into an IcmpPingResponse.
 */
public class PingExecutorTest {

	@BeforeClass
	public static void home() {
		TestHome.get();
	}

	private static IcmpPingRequest request() {
		IcmpPingRequest request = new IcmpPingRequest();
		request.setHost("127.0.0.1");
		return request;
	}

	@Test
	public void successTakesTtlOfLastSuccessfulReply() {
		// The reply list ends with a timed-out entry whose ttl is 0, yet 128 is expected, so a
		// trailing failed reply must not overwrite the TTL. The other figures are distinct so each
		// mapping can be traced: avg 3 becomes rtt, total 7 becomes duration, and bufferSize 32
		// becomes size.
		String json = "{\"hostname\":\"127.0.0.1\",\"bufferSize\":32,\"sentCount\":2,\"avg\":3,\"total\":7,"
				+ "\"successFlg\":true,\"message\":\"Success\",\"replyList\":[{\"status\":\"Success\",\"ttl\":128},"
				+ "{\"status\":\"TimedOut\",\"ttl\":0}]}";

		IcmpPingResponse response = new PingExecutor().parsePingResult(request(), json);

		assertTrue(response.getSuccessFlag());
		assertEquals(128, response.getTtl());
		assertEquals(3, response.getRtt());
		assertEquals(7, response.getDuration());
		assertEquals(32, response.getSize());
		// The timeout flag is expected to stay false even though one reply in the list timed out.
		assertFalse(response.getTimeoutFlag());
	}
}
