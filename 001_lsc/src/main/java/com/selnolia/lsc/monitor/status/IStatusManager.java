/*
 * Contract for reading the alert status held before the latest update.
 */
package com.selnolia.lsc.monitor.status;

	public interface IStatusManager	{
		/**
		 * 1つ前の状態
		 */
		public MonitorStatus getPreviousAlertStatus();
	}
