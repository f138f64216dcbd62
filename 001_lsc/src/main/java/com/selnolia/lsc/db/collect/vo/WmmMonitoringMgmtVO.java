/*
 * Adds only constructors that pass a device monitoring interval string to BaseCollectMgmtVO.
 */
package com.selnolia.lsc.db.collect.vo;

public class WmmMonitoringMgmtVO extends BaseCollectMgmtVO
{
    public WmmMonitoringMgmtVO() {}

    public WmmMonitoringMgmtVO(String monitorIntervalOfDevice)
    {
        super(monitorIntervalOfDevice);
    }

}
