/*
 * Pings a host by running the system ping command once per request and turning its printed output
 * into an icmp4j response. initialize runs ping -V and must succeed before any request is sent.
 * executePingRequest builds the argument list, execute runs it with a wait limit and collects the
 * exit code, merged output lines and elapsed time, and parseOutput picks success, error answer,
 * unknown host or timeout from those. Calls share nothing but the compiled patterns and the
 * logger.
 */
package com.selnolia.lsc.platform.unix;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.platform.NativeBridge;

/**
 * ping コマンドによる NativeBridge (ping_command_enabled=1)。
 * <p>
 * Each request runs the system "ping -n -c 1" once (C locale) and reads its output: a reply line
 * gives host, size, ttl and time; a "From" line is an error answer such as "Time to live
 * exceeded", sent by that host; no answer in time is a timeout.
 */
public class CommandNativeBridge extends NativeBridge {
	private static final Logger logger = LogManager.getLogger(CommandNativeBridge.class);

	/**
	 * With -n the host is printed as a number followed by a colon, which the lazy group and the
	 * optional colon leave out; time= is optional, and when it is absent parseOutput falls back to
	 * the command's duration.
	 */
	private static final Pattern REPLY_LINE = Pattern.compile("^(\\d+) bytes from (\\S+?):? icmp_seq=\\d+ ttl=(\\d+)(?: time=([\\d.]+) ms)?.*");
	private static final Pattern FROM_LINE = Pattern.compile("^From (\\S+?):? icmp_seq=\\d+ (.+)$");
	/**
	 * Any of these resolver texts on a "ping:" line makes parseOutput throw instead of returning a
	 * response.
	 */
	private static final Pattern UNKNOWN_HOST_LINE = Pattern.compile("^ping: .*(Name or service not known|name resolution|No address associated).*");

	public CommandNativeBridge() {

	}

	/**
	 * ping コマンドが実行できることを確認する。
	 */
	@Override
	public void initialize() {
		// This waits at most 5 s; an exit of -1 means ping -V did not finish, and that also fails
		// here, with its output in the message.
		Result result = execute(Arrays.asList("ping", "-V"), 5000L);
		if (result.exitCode != 0) {
			throw new IllegalStateException("ping -V: exit=" + result.exitCode + ", " + String.join(" ", result.lines));
		}
	}

	@Override
	public IcmpPingResponse executePingRequest(IcmpPingRequest request) {
		// A timeout of zero or below falls back to 5000 ms.
		long timeout = request.getTimeout() > 0 ? request.getTimeout() : 5000L;

		// -W takes whole seconds, so the timeout is rounded up with a floor of 1: 1500 ms gives
		// (1500+999)/1000 = 2, and 300 ms gives 1.
		List<String> command = new ArrayList<String>(Arrays.asList("ping", "-n", "-c", "1", "-W", String.valueOf(Math.max(1L, (timeout + 999L) / 1000L))));
		// Size and ttl are passed only when positive; otherwise ping uses its own defaults.
		if (request.getPacketSize() > 0) {
			command.add("-s");
			command.add(String.valueOf(request.getPacketSize()));
		}
		if (request.getTtl() > 0) {
			command.add("-t");
			command.add(String.valueOf(request.getTtl()));
		}
		command.add(request.getHost());

		// The wait is 5 s longer than -W, so ping normally ends by itself, with exit 1 when there
		// is no reply; only a hung command reaches the forced stop and -1.
		Result result = execute(command, timeout + 5000L);
		logger.debug("command=" + command + ", exit=" + result.exitCode + ", output=" + result.lines);
		return parseOutput(request.getHost(), timeout, result);
	}

	/**
	 * ping コマンドの出力を解析する。
	 */
	static IcmpPingResponse parseOutput(String host, long timeout, Result result) {
		IcmpPingResponse response = new IcmpPingResponse();
		response.setHost(host);
		response.setDuration(result.durationMillis);

		// Lines are checked in output order and the first matching line decides the result; lines
		// that match nothing, such as the PING header, are skipped.
		for (String line : result.lines) {
			Matcher reply = REPLY_LINE.matcher(line);
			if (reply.matches()) {
				response.setSuccessFlag(true);
				response.setHost(reply.group(2));
				// 8 バイトの ICMP ヘッダーを除いたデータサイズ
				response.setSize(Integer.parseInt(reply.group(1)) - 8);
				response.setTtl(Integer.parseInt(reply.group(3)));
				// For "64 bytes from ...: icmp_seq=1 ttl=64 time=0.42 ms" this gives size 56, ttl
				// 64 and rtt 0 after rounding.
				response.setRtt(reply.group(4) == null ? (int) result.durationMillis : (int) Math.round(Double.parseDouble(reply.group(4))));
				return response;
			}
			Matcher from = FROM_LINE.matcher(line);
			if (from.matches()) {
				// An error answer prints no time, so the time the command took stands for it.
				response.setHost(from.group(1));
				response.setErrorMessage(from.group(2).trim());
				response.setRtt((int) result.durationMillis);
				return response;
			}
			// Thrown like an unresolved host elsewhere, so callers can tell it apart.
			if (UNKNOWN_HOST_LINE.matcher(line).matches()) {
				throw new IllegalStateException(line, new UnknownHostException(host));
			}
		}

		// exit 1: no reply, -1: stopped after the wait; anything else is an error of the command
		// itself.
		if (result.exitCode == 1 || result.exitCode == -1) {
			response.setTimeoutFlag(true);
			response.setErrorMessage("Timeout reached in " + timeout + " msecs");
		} else {
			// The output is joined into one message, so the command's own complaint, merged in
			// from stderr, is returned with neither the success flag nor the timeout flag set.
			response.setErrorMessage(String.join(" ", result.lines).trim());
		}
		return response;
	}

	private static Result execute(List<String> command, long waitMillis) {
		// stderr is merged into stdout so that ping's error messages reach parseOutput as ordinary
		// lines.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// LC_ALL=C keeps the messages in English, so the patterns match whatever the host's locale
		// is.
		builder.environment().put("LC_ALL", "C");
		long start = System.nanoTime();
		try {
			Process process = builder.start();
			// This stays -1 when the wait runs out; the process is then killed, and parseOutput
			// treats -1 as a timeout.
			int exitCode = -1;
			if (process.waitFor(waitMillis, TimeUnit.MILLISECONDS)) {
				exitCode = process.exitValue();
			} else {
				process.destroyForcibly();
			}
			// Timing starts just before the process starts, so the duration includes process
			// startup as well as the ping itself.
			long duration = (System.nanoTime() - start) / 1000000L;
			// The output is read only after the process has ended or been killed, and it is
			// decoded with the platform default charset.
			String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
			return new Result(exitCode, Arrays.asList(output.split("\\r?\\n")), duration);
		} catch (IOException e) {
			throw new IllegalStateException("ping command failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before wrapping, so callers further up can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("ping command interrupted", e);
		}
	}

	/**
	 * ping コマンド 1 回分の結果 (終了コード、出力行、所要時間 ms)。
	 */
	static class Result {
		final int exitCode;
		final List<String> lines;
		final long durationMillis;

		Result(int exitCode, List<String> lines, long durationMillis) {
			this.exitCode = exitCode;
			this.lines = lines;
			this.durationMillis = durationMillis;
		}
	}
}
