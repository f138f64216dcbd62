/*
 * Stand-in for icmp4j (org.icmp4j), which Maven Central does not serve: only the members LSC calls.
 */
package org.icmp4j;

/**
 * Outcome of one echo: the answering host, reply size, round trip (ms), reply ttl and the time the
 * whole call took (ms). A failure carries its message; timeoutFlag tells a missing reply apart
 * from an error answer (e.g. "Time to live exceeded" from a router, whose address is the host).
 */
public class IcmpPingResponse {

	private boolean successFlag;
	private boolean timeoutFlag;
	private String errorMessage;
	private Throwable throwable;
	private String host;
	private int size;
	private int rtt;
	private int ttl;
	private long duration;

	public boolean getSuccessFlag() {
		return successFlag;
	}

	public void setSuccessFlag(boolean successFlag) {
		this.successFlag = successFlag;
	}

	public boolean getTimeoutFlag() {
		return timeoutFlag;
	}

	public void setTimeoutFlag(boolean timeoutFlag) {
		this.timeoutFlag = timeoutFlag;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * There is no getThrowable() here, so the stored throwable cannot be read back, unlike in
	 * icmp4j's response.
	 */
	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getRtt() {
		return rtt;
	}

	public void setRtt(int rtt) {
		this.rtt = rtt;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
