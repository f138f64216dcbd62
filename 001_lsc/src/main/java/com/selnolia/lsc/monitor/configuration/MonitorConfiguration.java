/*
 * Pairs a device with one collection's settings for a monitoring run, plus a retry count and an
 * optional fixed monitoring time. The handlers read the device, the collection and the time from
 * it when building log records. The convenience getters return null when the device or collection
 * is unset instead of throwing.
 */
package com.selnolia.lsc.monitor.configuration;

import com.selnolia.lsc.db.grpdev.vo.DeviceMgmtVO;
import com.selnolia.lsc.monitor.pattern.PatternType;

import java.util.Date;

public class MonitorConfiguration {
	
    /** 開始パターン*/
    private PatternType pattern = PatternType.PATTERN_OFF;
    /** リトライ数 */
    private int retryCount = 1;
    
    private DeviceMgmtVO device;

	private CollectionConfiguration collection;
	
	private Date monitoringDatetime;

	public DeviceMgmtVO getDevice() {
		return device;
	}

	public void setDeviceConfiguration(DeviceMgmtVO dev) {
		this.device = dev;
	}

	public CollectionConfiguration getCollection() {
		return collection;
	}

	public void setPollingConfiguration(CollectionConfiguration col) {
		this.collection = col;
	}

	public String getCollectType() {
		if(collection != null) {
			return collection.getCollectType();
		}
		return null;
	}

	public String getDeviceName() {
		if(device != null) {
			return device.getDeviceName();
		}
		return null;
	}
	
	public String getDeviceIp() {
		if(device != null) {
			return device.getDeviceIp();
		}
		return null;
	}
    /**
     * リトライ回数を取得します。
     *
     * @return リトライ回数
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * リトライ回数を設定します。
     *
     * @param retryCount リトライ回数
     */
    public void setRetryCount(int retryCount) {
        // Counts below 1 become 1, so 0 or -3 both store 1, while 4 stays 4.
        if (retryCount <= 0) {
            retryCount = 1;
        }
        this.retryCount = retryCount;
    }

    /**
     * 監視方法種別を取得します。
     *
     * @return 監視方法種別
     */
    public PatternType getPattern() {
        return this.pattern;
    }
    

    /**
     * Returns a copy, so callers cannot change the stored time. With no time set, each call
     * returns a new current time, so two calls can differ.
     */
    public Date getMonitoringDatetime() {
    	if (this.monitoringDatetime != null) {
			return new Date(this.monitoringDatetime.getTime());
    	}
        return new Date();
    }

    public void setMonitoringDatetime(Date monitoringDatetime) {
        // Copies the argument; a null argument throws NullPointerException.
        this.monitoringDatetime = new Date(monitoringDatetime.getTime());
    }

}
