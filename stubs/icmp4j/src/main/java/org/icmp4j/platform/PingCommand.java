/*
 * Part of the stand-in for icmp4j (not an icmp4j class): runs the system ping command for the
 * Unix and Windows bridges.
 */
package org.icmp4j.platform;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One finished run of the ping command: exit code (-1 when it had to be stopped), output lines
 * (stdout and stderr, in the C locale) and how long it took in ms.
 */
public class PingCommand {

	public final int exitCode;
	public final List<String> lines;
	public final long durationMillis;

	private PingCommand(int exitCode, List<String> lines, long durationMillis) {
		this.exitCode = exitCode;
		this.lines = lines;
		this.durationMillis = durationMillis;
	}

	/**
	 * Runs the command and waits at most waitMillis for it; a command that cannot be started
	 * throws IllegalStateException.
	 */
	public static PingCommand run(List<String> command, long waitMillis) {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("LC_ALL", "C");
		long start = System.nanoTime();
		try {
			Process process = builder.start();
			int exitCode = -1;
			if (process.waitFor(waitMillis, TimeUnit.MILLISECONDS)) {
				exitCode = process.exitValue();
			} else {
				process.destroyForcibly();
			}
			long duration = (System.nanoTime() - start) / 1000000L;
			String text = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
			return new PingCommand(exitCode, Arrays.asList(text.split("\\r?\\n")), duration);
		} catch (IOException e) {
			throw new IllegalStateException("cannot run " + command.get(0) + ": " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while running " + command.get(0), e);
		}
	}
}
