/*
 * Adds only constructors that pass a device monitoring interval string to BaseCollectMgmtVO.
 */
package com.selnolia.lsc.db.collect.vo;

public class VmwareMonitoringMgmtVO extends BaseCollectMgmtVO
{
    public VmwareMonitoringMgmtVO() {}

    public VmwareMonitoringMgmtVO(String monitorIntervalOfDevice)
    {
        super(monitorIntervalOfDevice);
    }
}
