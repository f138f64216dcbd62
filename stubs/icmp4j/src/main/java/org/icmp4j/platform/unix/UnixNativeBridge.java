/*
 * Stand-in for icmp4j (org.icmp4j.platform.unix), which Maven Central does not serve: only the
 * members LSC calls. The echo goes out through the system ping command (iputils-ping).
 */
package org.icmp4j.platform.unix;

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
 * Sends one echo with "ping -n -c 1" and reads its output: a reply line gives host, size, ttl and
 * time; a "From" line an error answer (e.g. ttl exceeded, whose sender is the host); no answer
 * within the timeout a timeout.
 */
public class UnixNativeBridge extends NativeBridge {

	private static final Pattern REPLY = Pattern.compile("^(\\d+) bytes from (\\S+?):? icmp_seq=\\d+ ttl=(\\d+)(?: time=([\\d.]+) ms)?.*");
	private static final Pattern ERROR = Pattern.compile("^From (\\S+?):? icmp_seq=\\d+ (.+)$");
	private static final Pattern UNKNOWN_HOST = Pattern.compile("^ping: .*(Name or service not known|name resolution|No address associated).*");

	/**
	 * Fails when the ping command cannot be run.
	 */
	@Override
	public void initialize() {
		PingCommand version = PingCommand.run(List.of("ping", "-V"), 5000);
		if (version.exitCode != 0) {
			throw new IllegalStateException("ping -V failed: " + String.join(" ", version.lines));
		}
	}

	@Override
	public IcmpPingResponse executePingRequest(IcmpPingRequest request) {
		long timeout = request.getTimeout() > 0 ? request.getTimeout() : 5000;
		List<String> command = new ArrayList<String>(List.of("ping", "-n", "-c", "1", "-W", String.valueOf(Math.max(1, (timeout + 999) / 1000))));
		if (request.getPacketSize() > 0) {
			command.add("-s");
			command.add(String.valueOf(request.getPacketSize()));
		}
		if (request.getTtl() > 0) {
			command.add("-t");
			command.add(String.valueOf(request.getTtl()));
		}
		command.add(request.getHost());

		PingCommand result = PingCommand.run(command, timeout + 5000);
		return parse(request.getHost(), timeout, result.exitCode, result.lines, result.durationMillis);
	}

	/**
	 * Reads the output of one "ping -n -c 1" run. An unknown host throws IllegalStateException
	 * caused by UnknownHostException.
	 */
	static IcmpPingResponse parse(String host, long timeout, int exitCode, List<String> lines, long duration) {
		IcmpPingResponse response = new IcmpPingResponse();
		response.setHost(host);
		response.setDuration(duration);
		for (String line : lines) {
			Matcher m = REPLY.matcher(line);
			if (m.matches()) {
				response.setSuccessFlag(true);
				response.setHost(m.group(2));
				// the count includes the 8-byte ICMP header
				response.setSize(Integer.parseInt(m.group(1)) - 8);
				response.setTtl(Integer.parseInt(m.group(3)));
				response.setRtt(m.group(4) == null ? (int) duration : (int) Math.round(Double.parseDouble(m.group(4))));
				return response;
			}
			m = ERROR.matcher(line);
			if (m.matches()) {
				// no time is printed for an error answer: the run's duration stands for it
				response.setHost(m.group(1));
				response.setErrorMessage(m.group(2).trim());
				response.setRtt((int) duration);
				return response;
			}
			if (UNKNOWN_HOST.matcher(line).matches()) {
				throw new IllegalStateException(line, new UnknownHostException(host));
			}
		}
		if (exitCode == 1 || exitCode == -1) {
			response.setTimeoutFlag(true);
			response.setErrorMessage("Timeout reached in " + timeout + " msecs");
		} else {
			response.setErrorMessage(String.join(" ", lines).trim());
		}
		return response;
	}
}
