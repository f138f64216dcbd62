/*
 * Caches one device's interface-table walk results (type, description, operational status, and
 * outgoing and incoming octet counters) for a short time. All five lists are replaced together by
 * refresh under the write lock, and each getter reads under the read lock. isFresh compares
 * lastUpdateTime with the current time minus 30 seconds, so callers can decide whether to call
 * refresh first. The getters return the stored list references, not copies.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.selnolia.lsc.common.SnmpMonitorConstants;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * IF用のキャッシュデータ
 * 取得から30秒以内のデータを有効とする
 * 
 */
class SnmpInterfaceCache {
    /** キャッシュ用の共有ロック */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private List<QueryData> ifTypes;
    private List<QueryData> ifDescrs;
    private List<QueryData> ifOperStatuses;
    private List<QueryData> ifOutOctets;
    private List<QueryData> ifInOctets;
    /**
     * A value of 0 means the cache has never completed a refresh, so isFresh returns false until
     * the first one succeeds.
     */
    private long lastUpdateTime = 0;

    public SnmpInterfaceCache() {
    }

    /**
     * The write lock is held for every walk, so readers block until all lists are replaced. If one
     * of the first three walks throws, the error is logged and rethrown and lastUpdateTime is left
     * alone. Fields assigned before the failure keep their new values.
     */
    public void refresh(SnmpMonitoringConfig snmpMonitoringConfig, int port) throws Exception {
        writeLock.lock();
        try {
            String ipAddress = snmpMonitoringConfig.getIpAddress();
            String protocol = snmpMonitoringConfig.getProtocol();
            String community = snmpMonitoringConfig.getCommunity();
            int version = snmpMonitoringConfig.getSnmpVersion();
            SnmpV3Option v3Opt = snmpMonitoringConfig.getSnmpV3Option();
            
            SnmpUtil snmpUtil = new SnmpUtil(protocol, version, v3Opt);

            snmpUtil.setTimeout(SnmpMonitorConstants.DEFAUTL_QUERY_TIMEOUT_MS);

            ifTypes = snmpUtil.snmpwalk(ipAddress, port, community, "1.3.6.1.2.1.2.2.1.3");
            ifDescrs = snmpUtil.snmpwalk(ipAddress, port, community, "1.3.6.1.2.1.2.2.1.2");
            ifOperStatuses = snmpUtil.snmpwalk(ipAddress, port, community, "1.3.6.1.2.1.2.2.1.8");

            // The counters are cleared first, so the fallback test below sees null rather than the
            // previous refresh's lists when the first counter walk fails.
            ifOutOctets = null;
            ifInOctets = null;
            // If the outgoing walk succeeds and the incoming walk throws, the incoming list stays
            // null. The fallback below is then skipped, because it tests only the outgoing list.
            try {
                ifOutOctets = snmpUtil.snmpwalk(ipAddress, port, community, "1.3.6.1.2.1.31.1.1.1.10");
                ifInOctets = snmpUtil.snmpwalk(ipAddress, port, community, "1.3.6.1.2.1.31.1.1.1.6");
            } catch (SnmpNoSuchObjectException ex) {
                SnmpInterfaceManager.logger.error(ex.getMessage());
            }

            try {
                // 64bitカウンタが取得できない場合は32bitカウンタを取得する
                if (ifOutOctets == null || ifOutOctets.size() == 0) {
                    ifOutOctets = snmpUtil.snmpwalk(ipAddress, port, community, "1.3.6.1.2.1.2.2.1.16");
                    ifInOctets = snmpUtil.snmpwalk(ipAddress, port, community, "1.3.6.1.2.1.2.2.1.10");
                }
            } catch (SnmpNoSuchObjectException ex) {
                SnmpInterfaceManager.logger.error(ex.getMessage());               
            }

            // The timestamp is set only when no exception other than a logged
            // SnmpNoSuchObjectException occurred.
            lastUpdateTime = new Date().getTime();

        } catch(Exception e) {
            SnmpInterfaceManager.logger.error(e.getMessage());
            throw e;
        } finally {
            writeLock.unlock();
        }
    }

    public List<QueryData> getIfTypes() {        
        readLock.lock();
        try {
            return ifTypes;
        } finally {
            readLock.unlock();
        }      
    }

    public List<QueryData> getIfDescrs() {
        readLock.lock();
        try {
            return ifDescrs;
        } finally {
            readLock.unlock();
        }      
    }

    public List<QueryData> getIfOperStatuses() {
        readLock.lock();
        try {
            return ifOperStatuses;
        } finally {
            readLock.unlock();
        }      
    }

    public List<QueryData> getIfOutOctets() {
        readLock.lock();
        try {
            return ifOutOctets;
        } finally {
            readLock.unlock();
        }      
    }

    public List<QueryData> getIfInOctets() {
        readLock.lock();
        try {
            return ifInOctets;
        } finally {
            readLock.unlock();
        }      
    }
    
    protected long getLastUpdateTime() {
        readLock.lock();
        try {
            return lastUpdateTime;
        } finally {
            readLock.unlock();
        }      
    }
    
    /**
     * For example, after a refresh at time T, the data is fresh up to T+29,999 ms. At T+30,000 ms
     * the strict greater-than test fails, and the data counts as stale.
     */
    public boolean isFresh() {
        // 30秒以内のデータなら有効とする        
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, -30000);
        long startTime = cal.getTime().getTime();

        if (getLastUpdateTime() > startTime) {
            return true;
        }
        return false;
    }
}
