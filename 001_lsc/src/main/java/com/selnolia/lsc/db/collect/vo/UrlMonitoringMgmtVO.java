/*
 * Adds only constructors that pass a device monitoring interval string to BaseCollectMgmtVO.
 */
package com.selnolia.lsc.db.collect.vo;

public class UrlMonitoringMgmtVO extends BaseCollectMgmtVO
{
    public UrlMonitoringMgmtVO() {}

    public UrlMonitoringMgmtVO(String monitorIntervalOfDevice)
    {
        super(monitorIntervalOfDevice);
    }
}
