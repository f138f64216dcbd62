/*
 * Handler that forwards each result to the two log writers without writing a collect-log record.
 * It ignores the start and error callbacks.
 */
package com.selnolia.lsc.monitor.collection.support.handler;

import com.selnolia.lsc.monitor.MonitorResult;
import com.selnolia.lsc.writer.HlogWriter;
import com.selnolia.lsc.writer.MonitorLogWriter;

import org.apache.commons.lang3.StringUtils;

public class EventWriterHandler extends AbstractCollectLogHandler {

	@Override
	public void onStart() {
		// nothing.
	}

	@Override
	public void handleEvent2(MonitorResult event) {
		MonitorLogWriter.getInstance().writeEvent(event);
		// The event is changed in place after the first writer has run. Only the second writer and
		// the caller see the observed value copied into both fields.
		if (!StringUtils.isEmpty(event.getObserved())) {
        	event.setResultDetail(event.getObserved());
        	event.setReportPart1(event.getObserved());
        }
        HlogWriter.getInstance().writeEvent(event);
	}

	@Override
	public void handleError(Exception exception) {
		// nothing.
	}

}
