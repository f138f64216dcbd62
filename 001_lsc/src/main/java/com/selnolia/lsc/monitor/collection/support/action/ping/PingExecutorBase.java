/*
 * Provides the ping call for monitor actions and chooses how to ping from the platform family code
 * and process-wide settings. Before each ping on platforms other than family 1, initNativeBridge
 * installs the icmp4j native bridge under a class lock, once per bridge class. A static counter
 * tracks the pings in flight across all instances and is used for debug logging.
 */
package com.selnolia.lsc.monitor.collection.support.action.ping;

import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.monitor.func.icmp.ping.PingExecutor;
import com.selnolia.lsc.monitor.func.wmi.WmiSettings;
import com.selnolia.lsc.platform.unix.CommandNativeBridge;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.icmp4j.Icmp4jUtil;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.platform.NativeBridge;
import org.icmp4j.platform.unix.UnixNativeBridge;
import org.icmp4j.util.PlatformUtil;

public abstract class PingExecutorBase extends AbstractMonitor {
    private final Logger log = LogManager.getLogger(PingExecutorBase.class);

    public PingExecutorBase(MonitorConfiguration configuration) {
        super(configuration);
    }

    protected IcmpPingResponse ping(Integer collectId, String ipAddress, long timeout) {
        // The short form sends a single echo request.
        return ping(collectId, ipAddress, timeout, 1);
    }

    // 実行中の ping 数
    private static final AtomicInteger workerCount = new AtomicInteger();

    protected IcmpPingResponse ping(Integer collectId, String ipAddress, long timeout, int pingCount) {
        int osFamilyCode = PlatformUtil.getOsFamilyCode();
        initNativeBridge(osFamilyCode);

        try {
            log.debug("s::workerCount = " + workerCount.get() + ", target = " + ipAddress);
            // The counter is raised after bridge setup and lowered in finally, so a ping that
            // throws still leaves the count balanced.
            workerCount.incrementAndGet();

            PingExecutor pingUtils = new PingExecutor();
            // Family code 1 prefers the assist service, then the WMI-enabled pinger, then the
            // aggregated ping. Other families call pingOnce, which receives neither the collect id
            // nor the ping count.
            if (osFamilyCode == 1) {
                if (AssistService.getInstance().isComponentEnabled(AssistService.Component.PING)) {
                    return pingUtils.pingViaAssist(collectId, ipAddress, timeout, pingCount);
                } else if (WmiSettings.enabled) {
                    return pingUtils.pingViaPinger(ipAddress, timeout, pingCount);
                } else {
                    return pingUtils.pingAggregated(ipAddress, timeout, pingCount);
                }
            } else {
                return pingUtils.pingOnce(ipAddress, timeout);
            }
        } finally {
            workerCount.decrementAndGet();
            log.debug("e::workerCount = " + workerCount.get() + ", target = " + ipAddress);
        }
    }

    // 設定済みの NativeBridge のクラス名
    private static String bridgeClassName = "";

    private void initNativeBridge(int osFamilyCode) {
        if (osFamilyCode == 1) {
            return;
        }
        
        // The setting is read inside the lock on every call, so changing ping_command_enabled
        // replaces the installed bridge on the next ping.
        synchronized (PingExecutorBase.class) {
            String pingCommandEnabled = ApplicationConfigUtil.getConfigValue("ping_command_enabled", "0");
            NativeBridge bridge = null;
            if ("1".equals(pingCommandEnabled)) {
                // ping コマンドの実行
                bridge = new CommandNativeBridge();
            } else {
                // UnixNativeBridge による実行
                bridge = new UnixNativeBridge();
            }

            // A new bridge object is built on every call, but it is initialized and installed only
            // when its class differs from the last one installed. The starting value of
            // bridgeClassName matches no class name.
            if (bridgeClassName != null && bridgeClassName.equals(bridge.getClass().getName())) {
                return;
            }

            try {
                // ネイティブブリッジの初期化
                bridge.initialize();
                // NativeBridge設定
                Icmp4jUtil.setNativeBridge(bridge);
                // クラス名を保持
                bridgeClassName = bridge.getClass().getName();
            } catch (Exception e) {
                // On failure the stored class name stays unchanged, so the next ping tries to
                // initialize the bridge again.
                log.error("ネイティブブリッジ初期化失敗: bridge=" + bridge.getClass().getSimpleName() + ", osFamilyCode=" + osFamilyCode + ", ping_command_enabled=" + pingCommandEnabled, e);
            }
        }
    }
}
