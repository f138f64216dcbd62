/*
 * Stand-in for icmp4j (org.icmp4j), which Maven Central does not serve: only the members LSC calls.
 */
package org.icmp4j;

import org.icmp4j.platform.NativeBridge;
import org.icmp4j.platform.unix.UnixNativeBridge;
import org.icmp4j.platform.windows.WindowsNativeBridge;
import org.icmp4j.util.PlatformUtil;

/**
 * Holds the bridge IcmpPingUtil sends echoes through. Until one is set, the bridge of this
 * platform is made and initialized on first use.
 */
public class Icmp4jUtil {

	private static NativeBridge nativeBridge;

	public static synchronized void setNativeBridge(NativeBridge bridge) {
		nativeBridge = bridge;
	}

	static synchronized NativeBridge getNativeBridge() {
		if (nativeBridge == null) {
			NativeBridge bridge = PlatformUtil.getOsFamilyCode() == 1 ? new WindowsNativeBridge() : new UnixNativeBridge();
			bridge.initialize();
			nativeBridge = bridge;
		}
		return nativeBridge;
	}
}
