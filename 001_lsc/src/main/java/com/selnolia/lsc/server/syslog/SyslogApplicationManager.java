/*
 * Process-wide registry of syslog application settings, keyed by device address string, plus a
 * table of receive watches keyed by collect id. The settings map is guarded by a read-write lock:
 * lookups share the read lock while add, update, rename, remove and destroy take the write lock.
 * The watch table is guarded separately by synchronizing on the map itself, so each check and the
 * put after it happen as one step. The private constructor leaves instance() as the only way in.
 */
package com.selnolia.lsc.server.syslog;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selnolia.lsc.db.collect.vo.SyslogApplicationMgmtVO;
import com.selnolia.lsc.utils.dnslookup.DnsLookupCache;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyslogApplicationManager {
	private static final Logger logger = LogManager.getLogger(SyslogApplicationManager.class);
	
	private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();
	
	/**
	 * Each key maps to a mutable list that the methods below change in place; lookups hand out
	 * that same list object.
	 */
	private Map<String, List<SyslogApplicationMgmtVO>> deviceMap = Maps.newConcurrentMap();
	private ConcurrentMap<Integer, WatchObject> watchTable = Maps.newConcurrentMap();
	private static SyslogApplicationManager instance = new SyslogApplicationManager();
	
	private SyslogApplicationManager() {
	}
	
	public static SyslogApplicationManager instance() {
		return instance;
	}
	
	/**
	 * Expects an InetSocketAddress; its host is turned into the textual IP and looked up as below.
	 */
	public List<SyslogApplicationMgmtVO> getSyslogReceive(SocketAddress socketAddress) {
		InetSocketAddress isa = (InetSocketAddress) socketAddress;
		if (isa == null) return null;
		String deviceIp = isa.getAddress().getHostAddress();
		return getSyslogReceive(deviceIp);
	}
	
	/**
	 * Returns null, not an empty list, when neither the IP nor the domain cached for it has
	 * entries.
	 */
	public List<SyslogApplicationMgmtVO> getSyslogReceive(String deviceIp) {
		readLock.lock();
		try {
			if (deviceMap.containsKey(deviceIp)) {
				return deviceMap.get(deviceIp);
			} else {
				// Entries may be registered under the domain name resolved for this IP
				String domain = DnsLookupCache.getInstance().getDomainByIp(deviceIp);
				if (!StringUtils.isEmpty(domain) && deviceMap.containsKey(domain)) {
					return deviceMap.get(domain);
				}
				return null;
			}
		} finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Matches the key exactly, with no domain fallback, and renames every entry under it.
	 */
	public void updateDeviceNameOfSyslogApplication(String deviceIp, String newDeviceName) {
		writeLock.lock();
		try {
			if (deviceMap.containsKey(deviceIp)) {
				List<SyslogApplicationMgmtVO> appList = deviceMap.get(deviceIp);
				for (SyslogApplicationMgmtVO app : appList) {
					app.setDeviceName(newDeviceName);
				}
				deviceMap.put(deviceIp, appList);
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Replaces the first entry with the same collect id under the device IP, putting the new one
	 * at the end of the list; if none matches, nothing is added. Any exception, such as a collect
	 * id that does not parse, is logged and swallowed.
	 */
	public void updateSyslogApplication(SyslogApplicationMgmtVO v) {
		writeLock.lock();
		try {
			if (deviceMap.containsKey(v.getDeviceIp())) {
				List<SyslogApplicationMgmtVO> appList = deviceMap.get(v.getDeviceIp());
				Iterator<SyslogApplicationMgmtVO> iterator = appList.iterator();
				while (iterator.hasNext()) {
					SyslogApplicationMgmtVO app = iterator.next();
					if (app.getCollectId() == Integer.parseInt(String.valueOf(v.getCollectId()))) {
						appList.remove(app);
						appList.add(v);
						// Leaving right after the list changes keeps the iterator from being
						// advanced over a modified list.
						break;
					}
				}
				deviceMap.put(v.getDeviceIp(), appList);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Appends without checking for an entry with the same collect id, so calling it twice
	 * registers the setting twice.
	 */
	public void addSyslogApplication(SyslogApplicationMgmtVO v) {
		writeLock.lock();
		try {
			
			if (deviceMap.containsKey(v.getDeviceIp())) {
				List<SyslogApplicationMgmtVO> appList = deviceMap.get(v.getDeviceIp());
				appList.add(v);
				deviceMap.put(v.getDeviceIp(), appList);
			} else {
				List<SyslogApplicationMgmtVO> appList = Lists.newArrayList();
				appList.add(v);
				deviceMap.put(v.getDeviceIp(), appList);
			}
			
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Removes the first entry with the given collect id under the device IP and drops the key once
	 * its list is empty, so later lookups return null.
	 */
	public void removeSyslogApplication(SyslogApplicationMgmtVO v) {
		writeLock.lock();
		try {
			
			String deviceIp = v.getDeviceIp();
			Integer collectId = v.getCollectId();
			Set<Entry<String, List<SyslogApplicationMgmtVO>>> entrySet = deviceMap.entrySet();
			for (Entry<String, List<SyslogApplicationMgmtVO>> entry: entrySet) {
				if (entry.getKey().equals(deviceIp)) {
					List<SyslogApplicationMgmtVO> appList = entry.getValue();
					Iterator<SyslogApplicationMgmtVO> iterator = appList.iterator();
					while(iterator.hasNext()) {
						SyslogApplicationMgmtVO syslogApp = iterator.next();
						if (syslogApp.getCollectId() == collectId.intValue()) {
							appList.remove(syslogApp);
							if (appList.size() == 0) {
								deviceMap.remove(deviceIp);
							} else {
								deviceMap.put(deviceIp, appList);
							}
							break;
						}
					}
					break;
				}
			}
			
		} finally {
			writeLock.unlock();
		}
	}
	
	public void destroy() {
		writeLock.lock();
		try {
			deviceMap.clear();
			watchTable.clear();
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Returns the existing watch untouched, keeping its date and status, or a new NORMAL watch
	 * starting at currentDate.
	 */
	public WatchObject addWatchIfNotExist(Integer collectId, Date currentDate) {
		synchronized (watchTable) {
			if (watchTable.get(collectId) == null) {
				WatchObject watchObject = new WatchObject(currentDate);
				watchTable.put(collectId, watchObject);
			}
			return watchTable.get(collectId);
		}
	}
	
	/**
	 * Creates the watch if needed, then sets its receive time and status; unlike
	 * addWatchIfNotExist it always overwrites them.
	 */
	public WatchObject updateWatch(Integer collectId, Date lastRcvDate, int status) {
		synchronized (watchTable) {
			if (watchTable.get(collectId) == null) {
				WatchObject watchObject = new WatchObject(lastRcvDate);
				watchObject.setStatus(status);
				watchTable.put(collectId, watchObject);
			} else {
				WatchObject watchObject = watchTable.get(collectId);
				watchObject.setLastRcvDate(lastRcvDate);
				watchObject.setStatus(status);
				watchTable.put(collectId, watchObject);
			}
			return watchTable.get(collectId);
		}
	}
	
	public void removeWatch(Integer collectId) {
		synchronized (watchTable) {
			watchTable.remove(collectId);
		}
	}
	
}
