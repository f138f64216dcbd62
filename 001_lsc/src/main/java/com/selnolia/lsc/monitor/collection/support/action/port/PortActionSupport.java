/*
 * Abstract base for port-polling monitors built on AbstractMonitor. createSupport picks the
 * concrete subclass from the monitoring-parameter version: the legacy OK/FAIL variant for version
 * "0" and the threshold variant otherwise. createEventHandler gives every port monitor a single
 * LoggingMonitorHandler as its event handler list.
 */
package com.selnolia.lsc.monitor.collection.support.action.port;

import com.selnolia.lsc.monitor.collection.support.base.AbstractMonitor;
import com.selnolia.lsc.monitor.collection.support.handler.LoggingMonitorHandler;
import com.selnolia.lsc.monitor.collection.support.handler.MonitorHandler;
import com.selnolia.lsc.monitor.configuration.MonitorConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ポートポーリング Support.
 * 
 *  メソッドのガイド
 *    processQuery() ... クエリーの実施
 *    processAcquireAlerting() ... 履歴用アラート(異常-> 正常)処理
 *    processMonitorAlerting() ... 履歴用アラート(正常->異常 or 異常継続)処理
 *    processLogging ... 送信と記録
 *
 *  指定バージョンに応じたアクションサポートを生成する。
 */
public abstract class PortActionSupport extends AbstractMonitor {
	protected static final Logger logger = LogManager.getLogger(PortActionSupport.class);

	public PortActionSupport(MonitorConfiguration configuration) {
		super(configuration);
	}

	/**
	 * モジュールバージョンに応じたクラスを生成する
	 */
	public static AbstractMonitor createSupport(MonitorConfiguration configuration) {
		AbstractMonitor actionSupport = null;

		// The version is turned into text with StringBuilder, so a null version becomes "null".
		// Only the exact text "0" selects the legacy class; null, "1" and anything else select the
		// threshold class.
		if (new StringBuilder().append(configuration.getCollection().getMonitoringParams().getVersion()).toString().equals("0")) {
			actionSupport = new LegacyPortActionSupport(configuration);
		}
		else {
			actionSupport = new PortThresholdActionSupport(configuration);
		}
		
		return actionSupport;
	}

    @Override
    protected List<MonitorHandler> createEventHandler() {
        // A fresh list is built on each call, holding exactly one logging handler.
        List<MonitorHandler> eventHandlers = new ArrayList<MonitorHandler>();
        
        MonitorHandler eventHandler = null;
        
        // 標準出力
        eventHandler = new LoggingMonitorHandler();
        eventHandlers.add(eventHandler);
        
        return eventHandlers;
    }

}
