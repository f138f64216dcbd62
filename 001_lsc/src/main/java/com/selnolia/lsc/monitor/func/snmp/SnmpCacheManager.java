/*
 * Provides one process-wide holder for two Guava caches: short-lived values keyed by string, and a
 * ReentrantLock per key, so callers working on the same key can share a lock and a recent result.
 * Sizes and lifetimes come from configuration read once, when the class loads. The manager only
 * hands out locks and entries; acquiring a lock and deciding what to cache is left to callers.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SNMP Cache Manager
 */
public class SnmpCacheManager {
	
	protected static final Logger logger = LogManager.getLogger(SnmpCacheManager.class);
	
	/**
	 * Missing or non-numeric settings fall back to 3 minutes, 1000 locks, 10 seconds and 1000
	 * entries.
	 */
	protected static final int lockCacheMin = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_lock_cache_min"), 3);
	protected static final int lockCacheSize = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_lock_cache_size"), 1000);
	protected static final int cacheSecond = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_cache_sec"), 10);
	protected static final int cacheSize = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_cache_size"), 1000);
	
    protected static SnmpCacheManager instance = null;
    
    protected Cache<String, ReentrantLock> locks = null;
    protected Cache<String, CacheEntry> cacheObject = null;
    
	/**
	 * Cache Entry
	 */
	static class CacheEntry {
		
		private boolean accessed = false;
		private Object value;
		/**
		 * The counter is atomic, so concurrent recordAccess calls each get a distinct count.
		 */
		private AtomicInteger accessCount = new AtomicInteger();
		
		public CacheEntry(Object data){
			setValue(data);
			reset();
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object data) {
			this.value = data;
		}
		
		public int getAccessCount(){
			return accessCount.get();
		}
		
		public void reset() {
			accessed = false;
			accessCount.set(0);
		}
		
		/**
		 * Returns the count after incrementing, so the first call after construction or reset
		 * returns 1.
		 */
		public int recordAccess(){
			accessed = true;
			return accessCount.incrementAndGet();
		}
		
		public boolean isAccessed(){
			return accessed;
		}
	};
	
    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized SnmpCacheManager instance() {
    	
    	if (instance == null)
    		instance = new SnmpCacheManager();
    	
        return instance;
    }
	
	/**
	 * Constructor
	 */
	private SnmpCacheManager(){
		initCache();
	}
	
	/**
	 * Initialize cache
	 */
	protected synchronized void initCache() {
		
		// Only caches that are still null get built, so repeated calls keep the existing contents.
		if (locks == null) {
		
			locks = CacheBuilder.newBuilder()
									.expireAfterWrite(lockCacheMin, TimeUnit.MINUTES)
									.maximumSize(lockCacheSize)
									.build();
		}
		
		if (cacheObject == null) {
			
			cacheObject = CacheBuilder.newBuilder()
											.expireAfterWrite(cacheSecond, TimeUnit.SECONDS)
											.maximumSize(cacheSize)
											.build();
		}
	}
	
	/**
	 * Retrieves the cached value for the key
	 * @param key
	 * @return value
	 */
	public CacheEntry getCachedValue(String key) throws Exception {
		
		// Returns null when the key is absent or its entry was written longer ago than the cache
		// lifetime.
		CacheEntry snmpCachedData = cacheObject.getIfPresent(key);
		return snmpCachedData;
	}
	
	/**
	 * Put key in cache with value
	 * @param key
	 * @param data
	 */
	public void put(String key, CacheEntry data) {
		
		cacheObject.put(key, data);
	}
	
	/**
	 * get lock object for the key
	 * @param key
	 * @return ReentrantLock lock object
	 */
	public ReentrantLock getLockObject(String key) throws Exception {
		
		ReentrantLock lock = null;
		
		// Lookup and insertion happen under one monitor, so two callers with the same key cannot
		// create two different locks. A lock entry still expires lockCacheMin minutes after
		// insertion, after which that key gets a new lock.
		synchronized (locks) {
			
			lock = (ReentrantLock) locks.getIfPresent(key);
			
			if (lock == null) {
				
				lock = new ReentrantLock();
				locks.put(key, lock);
			}
		}
		
		return lock;
	}
}
