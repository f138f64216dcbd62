/*
 * Runs one collection pass for a configured monitor. collect() first checks the shared status
 * manager for the collection id and returns a HALT result without collecting when that monitor is
 * halted. Otherwise it builds, once, the action matching the collect type code and hands it to
 * processAction. processAction queries, stores the acquired status, then runs acquire alerting,
 * monitor alerting and logging in that order. Status managers live in a static map keyed by
 * collection id, so every collector for the same id shares one.
 */
package com.selnolia.lsc.monitor.collection;

import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.action.acl.AclLogMonitorCollector;
import com.selnolia.lsc.monitor.collection.support.action.aws.CloudWatchMonitorAction;
import com.selnolia.lsc.monitor.collection.support.action.cato.CatoLogCollection;
import com.selnolia.lsc.monitor.collection.support.action.file.FileCollectAction;
import com.selnolia.lsc.monitor.collection.support.action.http.UR01MontoringActionSupport;
import com.selnolia.lsc.monitor.collection.support.action.metrics.ApexLogMetricsCollector;
import com.selnolia.lsc.monitor.collection.support.action.metrics.ArbMetricsAction;
import com.selnolia.lsc.monitor.collection.support.action.metrics.BoxLogCollector;
import com.selnolia.lsc.monitor.collection.support.action.metrics.GoogleWorkspaceLogMonitor;
import com.selnolia.lsc.monitor.collection.support.action.metrics.MetricsCollector;
import com.selnolia.lsc.monitor.collection.support.action.metrics.MetricsLogMonitor;
import com.selnolia.lsc.monitor.collection.support.action.metrics.Office365MetricsCollector;
import com.selnolia.lsc.monitor.collection.support.action.ping.PingActionSupport;
import com.selnolia.lsc.monitor.collection.support.action.plugin.PluginCollectAction;
import com.selnolia.lsc.monitor.collection.support.action.port.PortActionSupport;
import com.selnolia.lsc.monitor.collection.support.action.snmp.SnmpCollectionSupport;
import com.selnolia.lsc.monitor.collection.support.action.vmware.VmwarePollingAction;
import com.selnolia.lsc.monitor.collection.support.action.wmi.WmiCollectionSupport;
import com.selnolia.lsc.monitor.collection.support.action.wmi.WmiPollingCollector;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.status.MonitorStatus;
import com.selnolia.lsc.monitor.status.MonitorStatusTransitionManager;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitorCollector {

	private static Logger logger = LogManager.getLogger(MonitorCollector.class);
	// 状態情報
	private static ConcurrentHashMap<Integer, MonitorStatusTransitionManager> statusManagers
			= new ConcurrentHashMap<Integer, MonitorStatusTransitionManager>();

	private MonitorConfiguration configuration = new MonitorConfiguration();
	/**
	 * Built on the first collect() from the configuration current at that moment and reused
	 * afterwards; a later setConfiguration does not replace it.
	 */
	private AbstractMonitor collectAction = null;

	private MonitorCollector() {
	}

	public MonitorCollector(MonitorConfiguration config) {
		setConfiguration(config);
	}

	public void setConfiguration(MonitorConfiguration config) {
		configuration = config;
	}

	/**
	 * Returns the manager for collectId, creating it on first use. putIfAbsent makes concurrent
	 * first calls for the same id end up with one shared instance, though a losing caller's new
	 * manager is discarded. Nothing in this class removes entries.
	 */
	public static MonitorStatusTransitionManager getStatusManager(final Integer collectId) {
		if (statusManagers.containsKey(collectId) == true) {
			return statusManagers.get(collectId);
		}
		statusManagers.putIfAbsent(collectId, new MonitorStatusTransitionManager());
		return statusManagers.get(collectId);
	}

	public ActionResult collect() throws Exception {
		MonitorStatusTransitionManager monitorStatusTransitionManager = getStatusManager(
				configuration.getCollection().getCollectId());

		if ((monitorStatusTransitionManager != null)) {
			// A halted monitor skips collection entirely: the result carries a HALT record with a
			// null value and a null record list, and no alerting or logging runs.
			if (monitorStatusTransitionManager.getCurrentStatus() == MonitorStatus.HALT) {
				ActionRecord v = new ActionRecord(MonitorStatus.HALT);
				v.setValue(null);
				ActionResult result = new ActionResult(v, null);
				return result;
			}
		}
		if (collectAction == null) {
			// 収集種別に応じたアクションを生成する
			switch (configuration.getCollectType()) {
				case "URL":
					collectAction = new UR01MontoringActionSupport(configuration);
					break;
				case "ACL":
					collectAction = new AclLogMonitorCollector(configuration);
					break;
				case "CTO":
					collectAction = new CatoLogCollection(configuration);
					break;

				case "BOX":
					collectAction = new BoxLogCollector(configuration);
					break;

				case "GWA":
					collectAction = new GoogleWorkspaceLogMonitor(configuration);
					break;
				case "MTR":
					collectAction = new MetricsCollector(configuration);
					break;
				case "MTC":
					collectAction = new MetricsLogMonitor(configuration);
					break;
				case "OFA":
					collectAction = new Office365MetricsCollector(configuration);
					break;

				case "ARB":
					collectAction = new ArbMetricsAction(configuration);
					break;
				case "PMT":
					collectAction = PortActionSupport.createSupport(configuration);
					break;
				case "WEL":
					collectAction = new WmiCollectionSupport(configuration);
					break;
				case "WMM":
					collectAction = new WmiPollingCollector(configuration);
					break;
				case "SNP":
					collectAction = SnmpCollectionSupport.createSupport(configuration);
					break;
				case "PNG":
					collectAction = PingActionSupport.createSupport(configuration);
					break;
				case "TAC":
					collectAction = new ApexLogMetricsCollector(configuration);
					break;
				case "VMM":
					collectAction = new VmwarePollingAction(configuration);
					break;
				case "ACW":

					collectAction = new CloudWatchMonitorAction(configuration);
					break;
				case "PLG":
					collectAction = new PluginCollectAction(configuration);
					break;
				// These eight codes share FileCollectAction, built from the same configuration.
				case "FLC":
				case "FLM":
				case "FPS":
				case "FPT":
				case "FTS":
				case "HTP":
				case "HTS":
				case "SCP":
					collectAction = new FileCollectAction(configuration);
					break;

				// Unknown codes fail with a localized message whose only argument is the code;
				// collectAction stays null, so the next call attempts the lookup again.
				default:
					String[] args = { configuration.getCollectType() };
					throw new RuntimeException(GlobalMessageSourceAccessor.instance()
							.getMessage("lsc.monitor.collect.not_support", args));
			}
		}

		return processAction(collectAction);
	}

	/**
	 * The status manager is looked up by the configuration's collection id, not taken from the
	 * action. The acquired status is stored before the alerting calls, and each alerting step gets
	 * its own sub-manager from the same transition manager.
	 */
	protected ActionResult processAction(final AbstractMonitor collectAction) {
		MonitorStatusTransitionManager monitorStatusTransitionManager = getStatusManager(
				configuration.getCollection().getCollectId());

		// The result and its main record are dereferenced below, so processQueries must return
		// both as non-null.
		ActionResult result = collectAction.processQueries();

		monitorStatusTransitionManager.setAcquireValueStatus(
				result.getAction().getStatus());
		collectAction.processAcquireAlerting(monitorStatusTransitionManager.getAcquireStatusManager(), result);
		collectAction.processMonitorAlerting(monitorStatusTransitionManager.getMonitorStatusManager(), result);

		// Logging runs last, after both alerting steps have seen the result.
		collectAction.processLogging(result);
		return result;
	}
}
