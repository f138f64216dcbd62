/*
 * Pings a host over four routes and returns each result as an icmp4j response: a pooled native
 * bridge whose replies are merged into one, the Pinger JSON call, an HTTP POST to the assist
 * service, and one direct icmp4j ping. The Pinger and assist routes both turn their JSON text into
 * a response through parsePingResult. Each public method takes its timeout in seconds and sets
 * milliseconds on the request. Failures are logged and come back as a response with the success
 * flag false, not as an exception.
 */
package com.selnolia.lsc.monitor.func.icmp.ping;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.selnolia.lsc.monitor.collection.support.action.ping.NativeBridgePool;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.utils.https.RestClient;
import com.selnolia.lsc.utils.system.ApplicationUtil;

import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import welririx.Pinger;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;
import org.icmp4j.platform.NativeBridge;
import org.json.simple.JSONObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ObjectUtils;

public class PingExecutor {
	private final Logger logger = LogManager.getLogger(PingExecutor.class);

	/**
	 * Built once when the class is initialized, so the servlet context must be reachable at that
	 * point.
	 */
	private static final String icmpPingPath = ApplicationUtil.getServletContext().getRealPath("/")
			+ "/WEB-INF/lib/icmp_ping.exe";

	public PingExecutor() {

	}

	/**
	 * Sends pingCount echoes on one bridge borrowed from the pool and folds them into one
	 * response. The finally block returns the bridge even if a ping throws, and an exception keeps
	 * whatever replies were gathered before it.
	 */
	public IcmpPingResponse pingAggregated(String ipAddress, long timeout, int pingCount) {
		IcmpPingRequest request = IcmpPingUtil.createIcmpPingRequest();
		request.setHost(ipAddress);
		request.setTimeout(timeout * 1000);
		request.setPacketSize(32);

		List<IcmpPingResponse> pingList = Lists.newArrayList();

		try {
			NativeBridge nativeBridge = NativeBridgePool.getInstance().borrowBridge();
			try {
				for (int i = 0; i < pingCount; i++) {
					IcmpPingResponse response = nativeBridge.executePingRequest(request);
					pingList.add(response);
				}
			} finally {
				NativeBridgePool.getInstance().returnBridge(nativeBridge);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		boolean timeoutFlag = false;
		boolean successFlag = false;
		String successMessage = "";
		String errorMessage = "";
		String host = "";
		int dataSize = 0;
		int ttl = 0;
		int totalRtt = 0;
		int totalDuration = 0;

		// Host, TTL and size come from the last reply; the result counts as successful if any
		// reply succeeded and as timed out if any reply timed out.
		for (IcmpPingResponse response : pingList) {
			host = response.getHost();
			ttl = response.getTtl();
			dataSize = response.getSize();
			totalRtt += response.getRtt();
			totalDuration += response.getDuration();

			if (response.getSuccessFlag()) {
				successFlag = true;
				successMessage = response.getErrorMessage();
			}

			if (response.getTimeoutFlag()) {
				timeoutFlag = true;
				errorMessage = response.getErrorMessage();
			}
		}

		IcmpPingResponse response = new IcmpPingResponse();
		response.setSuccessFlag(successFlag);
		// Truncating integer averages: RTTs of 10 and 15 ms give 25 / 2 = 12. An empty list, from
		// a pool failure or a pingCount of 0, yields 0 instead of dividing by zero.
		response.setDuration(pingList.isEmpty() ? 0 : totalDuration / pingList.size());
		// Uses the last successful reply's message, otherwise the last timed-out reply's message,
		// otherwise empty text.
		response.setErrorMessage(successFlag ? successMessage : errorMessage);
		response.setHost(host);
		response.setRtt(pingList.isEmpty() ? 0 : totalRtt / pingList.size());
		response.setSize(dataSize);
		response.setThrowable(null);
		response.setTimeoutFlag(timeoutFlag);
		response.setTtl(ttl);
		return response;
	}

	public IcmpPingResponse pingViaPinger(String ipAddress, long timeout, int pingCount) {
		IcmpPingRequest request = IcmpPingUtil.createIcmpPingRequest();
		request.setHost(ipAddress);
		request.setTimeout(timeout * 1000L);
		request.setPacketSize(32);

		try {
			// Host, timeout in milliseconds, count and the 32-byte size go to Pinger, and its JSON
			// text is mapped by parsePingResult.
			String pingResponseStr = Pinger.PingResultAsJSON(request.getHost(), (int) request.getTimeout(), pingCount,
					request.getPacketSize());
			return parsePingResult(request, pingResponseStr);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			IcmpPingResponse response = new IcmpPingResponse();
			response.setSuccessFlag(false);
			response.setErrorMessage(e.getMessage());
			return response;
		}
	}

	/**
	 * Call endPoint with 'assist'
	 */
	public IcmpPingResponse pingViaAssist(Integer collectId, String ipAddress, long timeout, int pingCount) {
		// Posts this request as JSON to the assist service's /mon/ping path. On HTTP 200 the body
		// map is written back out as JSON text, so parsePingResult reads it the same way as Pinger
		// output.
		PingAssistRequest request = new PingAssistRequest();
		request.setCollectId(collectId);
		request.setHost(ipAddress);
		request.setTimeout(timeout * 1000L);
		request.setPacketSize(32);
		request.setTtl(255);
		request.setPingCount(1);

		try {
			String endPoint = String.format("%s/mon/ping", AssistService.getInstance().getServiceUrl());

			HttpHeaders headers = new HttpHeaders();
			MediaType mediaType = new MediaType("application", "json", Charset.forName("UTF-8"));
			headers.setContentType(mediaType);

			RestClient restApiCaller = new RestClient();
			ResponseEntity<Map> response = restApiCaller.exchange(endPoint, request, headers,
					HttpMethod.POST);

			if (response.getStatusCode() == HttpStatus.OK) {

				logger.info("cid=" + collectId + ", endPoint=ping, sc=" + response.getStatusCode());

				String pingResponseStr = new JSONObject((Map) response.getBody()).toString();
				return parsePingResult(request, pingResponseStr);
			} else {
				IcmpPingResponse icmpPingResponse = new IcmpPingResponse();
				String message = (String) ((Map) response.getBody()).get("message");

				icmpPingResponse.setSuccessFlag(false);
				icmpPingResponse.setErrorMessage(message);

				logger.error("cid=" + collectId + ", endPoint=ping, sc=" + response.getStatusCode() + ", message="
						+ message);
				return icmpPingResponse;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			IcmpPingResponse response = new IcmpPingResponse();
			response.setSuccessFlag(false);
			response.setErrorMessage(e.getMessage());
			logger.error("cid=" + collectId + ", endPoint=ping, error=" + e.getClass() + ", message=" + e.getMessage());
			return response;
		}
	}

	/**
	 * Jackson reads the text into a PingResponse, whose success flag, total, message, buffer size
	 * and average are copied over; the average is cast to int and loses its fraction. The host
	 * comes from the request, not the JSON. Text that cannot be parsed gives a failed response
	 * with the parse error message.
	 */
	protected IcmpPingResponse parsePingResult(IcmpPingRequest request, String pingResponse) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			PingResponse pingEntry = mapper.readValue(pingResponse, PingResponse.class);

			IcmpPingResponse response = new IcmpPingResponse();

			response.setSuccessFlag(pingEntry.getSuccessFlg());
			response.setDuration(pingEntry.getTotal());
			response.setErrorMessage(pingEntry.getMessage());
			response.setHost(request.getHost());
			response.setRtt((int) pingEntry.getAvg());
			response.setSize(pingEntry.getBufferSize());
			response.setThrowable(null);
			response.setTtl(0);
			// TTL stays 0 unless some reply's status contains "success" in any case; with several
			// such replies, the last one's TTL wins.
			if (!ObjectUtils.isEmpty(pingEntry.getReplyList())) {
				for (PingReply reply : pingEntry.getReplyList()) {
					if (StringUtils.containsIgnoreCase(reply.getStatus(), "success")) {
						response.setTtl(reply.getTtl());
					}
				}
			}
			String message = pingEntry.getMessage();
			// A timeout is flagged only on failure with "timedout" in the message, ignoring case;
			// other failures keep the default flag.
			if (!(pingEntry.getSuccessFlg())) {
				if (StringUtils.containsIgnoreCase(message, "timedout")) {
					response.setTimeoutFlag(true);
				}
			}
			return response;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			IcmpPingResponse response = new IcmpPingResponse();
			response.setSuccessFlag(false);
			response.setErrorMessage(e.getMessage());
			return response;
		}
	}

	/**
	 * Single ping through IcmpPingUtil with TTL 255 and the library's default packet size.
	 */
	public IcmpPingResponse pingOnce(final String ipAddress, final long timeout) {
		IcmpPingRequest request = IcmpPingUtil.createIcmpPingRequest();
		request.setHost(ipAddress);
		request.setTimeout(timeout * 1000L);
		request.setTtl(255);

		IcmpPingResponse pingResponse = null;
		try {
			pingResponse = IcmpPingUtil.executePingRequest(request);
		} catch (Exception e) {
			pingResponse = new IcmpPingResponse();
			String message = e.getMessage();
			logger.error(e.getMessage());
			Throwable t = e.getCause();
			// An UnknownHostException cause is reported as the fixed text "UnknownHost"; other
			// failures keep the exception message.
			if (t instanceof UnknownHostException) {
				message = "UnknownHost";
			}

			pingResponse.setSuccessFlag(false);
			pingResponse.setErrorMessage(message);
		}

		return pingResponse;
	}

}
