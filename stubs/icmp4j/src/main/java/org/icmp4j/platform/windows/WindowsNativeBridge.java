/*
 * Stand-in for icmp4j (org.icmp4j.platform.windows), which Maven Central does not serve: only the
 * members LSC calls. The echo goes out through the Windows ping command.
 */
package org.icmp4j.platform.windows;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.platform.NativeBridge;
import org.icmp4j.platform.PingCommand;

/**
 * Sends one echo with "ping -n 1" (English output) and reads the "Reply from" line.
 */
public class WindowsNativeBridge extends NativeBridge {

	private static final Pattern REPLY = Pattern.compile("^Reply from (\\S+?): bytes=(\\d+) time[=<](\\d+)ms TTL=(\\d+).*");
	private static final Pattern ERROR = Pattern.compile("^Reply from (\\S+?): (.+?)\\.?$");

	@Override
	public IcmpPingResponse executePingRequest(IcmpPingRequest request) {
		long timeout = request.getTimeout() > 0 ? request.getTimeout() : 5000;
		List<String> command = new ArrayList<String>(List.of("ping", "-n", "1", "-w", String.valueOf(timeout)));
		if (request.getPacketSize() > 0) {
			command.add("-l");
			command.add(String.valueOf(request.getPacketSize()));
		}
		if (request.getTtl() > 0) {
			command.add("-i");
			command.add(String.valueOf(request.getTtl()));
		}
		command.add(request.getHost());

		// The echo goes through a separate ping process whose English output is parsed, unlike
		// icmp4j, whose Windows bridge calls the Windows ICMP API directly, so output in another
		// language is reported as a timeout.
		PingCommand result = PingCommand.run(command, timeout + 5000);
		IcmpPingResponse response = new IcmpPingResponse();
		response.setHost(request.getHost());
		response.setDuration(result.durationMillis);
		for (String line : result.lines) {
			Matcher m = REPLY.matcher(line.trim());
			if (m.matches()) {
				response.setSuccessFlag(true);
				response.setHost(m.group(1));
				response.setSize(Integer.parseInt(m.group(2)));
				response.setRtt(Integer.parseInt(m.group(3)));
				response.setTtl(Integer.parseInt(m.group(4)));
				return response;
			}
			m = ERROR.matcher(line.trim());
			if (m.matches()) {
				response.setHost(m.group(1));
				response.setErrorMessage(m.group(2));
				response.setRtt((int) result.durationMillis);
				return response;
			}
			if (line.contains("could not find host")) {
				throw new IllegalStateException(line.trim(), new UnknownHostException(request.getHost()));
			}
		}
		response.setTimeoutFlag(true);
		response.setErrorMessage("Timeout reached in " + timeout + " msecs");
		return response;
	}
}
