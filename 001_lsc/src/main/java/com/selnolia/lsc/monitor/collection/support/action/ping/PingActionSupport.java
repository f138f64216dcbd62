/*
 * Adds two things to the ping executor: a factory that picks the concrete ping action for a
 * configuration, and a logging step shared by the ping actions. processLogging turns the chosen
 * record and the per-attempt records of an ActionResult into one MonitorResult. It passes that
 * result to the handlers from createEventHandler, which supplies a single logging handler.
 */
package com.selnolia.lsc.monitor.collection.support.action.ping;

import com.google.common.collect.Lists;
import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.monitor.collection.support.action.ActionRecord;
import com.selnolia.lsc.monitor.collection.support.action.ActionResult;
import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;
import com.selnolia.lsc.monitor.status.MonitorStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;

public abstract class PingActionSupport extends PingExecutorBase {
    protected final Logger log2 = LogManager.getLogger(PingActionSupport.class);

	protected Integer pingTimeout = 3;
	protected Integer defaultRetryCount = 1;
	
	public PingActionSupport(MonitorConfiguration configuration) {
		super(configuration);
	}
    
    public static AbstractMonitor createSupport(MonitorConfiguration configuration) {
        AbstractMonitor actionSupport = null;
        // The version is turned into a string before the comparison, so a null version gives
        // "null" and selects PingMonitorAction. Only version 0 leads to PingLogicalAction, for
        // collect name ttl, or to DefaultPingAction.
        if ((configuration.getCollection().getMonitoringParams().getVersion() + "").equals("0")) {
            if (configuration.getCollection().getCollectName().equals("ttl")) {
                actionSupport = new PingLogicalAction(configuration);
            } else {
                actionSupport = new DefaultPingAction(configuration);
            }
        } else {
            actionSupport = new PingMonitorAction(configuration);
        }
        return actionSupport;
    }

    @Override
    public void processLogging(ActionResult result) {
    	ActionRecord value = result.getAction();
        IcmpPingResponse response = (IcmpPingResponse) value.getValue();
        MonitorStatus status = value.getStatus();

        List<ActionRecord> retryList = result.getRecords();
        List<String> retryValList = Lists.newArrayList();
        List<MonitorStatus> retryStatusList = Lists.newArrayList();
        for (ActionRecord v : retryList) {
            // Each attempt is reduced to 1 for a successful reply and 0 otherwise, and is kept in
            // attempt order alongside its status.
            String rp = ((IcmpPingResponse) v.getValue()).getSuccessFlag() ? "1" : "0";
            retryValList.add(rp);
            retryStatusList.add(v.getStatus());
        }
        
        String error = result.getAction().getDecisionReason();
        
        String pingMessage = "";
        if (response.getSuccessFlag()) {
            pingMessage = IcmpPingUtil.formatResponse(response);
        }
        // When the chosen response failed, the error reported is the first attempt's reason rather
        // than the chosen record's reason.
        if (!response.getSuccessFlag() && retryList != null && retryList.size() > 0) {
            error = retryList.get(0).getDecisionReason();
        }

        String observeValue = "";
        // FAIL records get an empty observed value. Otherwise the value is the attempt count over
        // 3, so two attempts give 2/3.
        if (status != MonitorStatus.FAIL) {
            observeValue = retryList.size() + "/" + 3;
        }
        
        MonitorResult event = createEvent(status, value.getMonitorStart(), value.getMonitorEnd(), pingMessage, observeValue, error, retryValList, retryStatusList);
        handleEvent(eventHandlers, event);
    }

	@Override
	protected List<MonitorHandler> createEventHandler() {
		List<MonitorHandler> eventHandlers = new ArrayList<MonitorHandler>();
		MonitorHandler eventHandler = new LoggingMonitorHandler();
		eventHandlers.add(eventHandler);
		return eventHandlers;
	}

}
