/*
 * Extends SnmpUtil so that walk-with-get-fallback and get-with-walk-fallback queries run either on
 * a separate assist service or locally. When the assist SNMP component is enabled, each request is
 * posted as JSON to the assist URL, and its varBindings reply is converted into QueryData.
 * Locally, when enable.snmp.cache is 1 (the default), identical requests are serialized by a
 * per-key ReentrantLock from SnmpCacheManager and routed through executeSnmpRequestWithCache. A
 * lock wait longer than 30 seconds runs the query uncached instead of failing. The static
 * requestId counter tags every assist call in the logs across all instances.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.google.common.collect.Lists;
import com.selnolia.lsc.common.SnmpMonitorConstants;
import com.selnolia.lsc.monitor.func.assist.AssistService;
import com.selnolia.lsc.utils.date.DateUtil;
import com.selnolia.lsc.utils.https.RestClient;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.nio.charset.Charset;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ObjectUtils;

/**
 * SNMP関連のユーティリティクラス.
 * 処理単位で内部キャッシュを利用して高速化.
 * またスレッドセーフとするため排他ロックを行う.
 *
 */
public class SnmpUtilEx extends SnmpUtil {
    protected static final Logger logger = LogManager.getLogger(SnmpUtilEx.class);

    protected static final int TRYLOCK_TIMEOUT_SECONDS = 30;

    /**
     * Protected, so a subclass can change how long a query waits for another thread running the
     * same request.
     */
    protected int getTrylockTimeoutSeconds() {
        return TRYLOCK_TIMEOUT_SECONDS;
    }

    /**
     * Shared by all instances and threads. Each assist call gets the next value, starting at 1,
     * which links its request, success and error log lines.
     */
    protected static final AtomicLong requestId = new AtomicLong(0);

    /**
     * Private, so callers must supply protocol, version and v3 options.
     */
    private SnmpUtilEx() {
    }

    public SnmpUtilEx(String protocol, int snmpVersion, SnmpV3Option v3Opt) {
        super(protocol, snmpVersion, v3Opt);
    }

    @Override
    public List<QueryData> snmpwalkOnErrorGet(String ipAddress, int port, String community,
                    String oidString) throws Exception {

        // Read on every call, so a config change applies to the next query. Any value other than 1
        // disables local caching, and the value is forwarded unchanged to the assist service.
        int useCache = ApplicationConfigUtil.getIntValue("enable.snmp.cache", 1);

        // The assist check comes before the cache decision, so with assist enabled no local lock
        // or cache is used.
        if (AssistService.getInstance().isComponentEnabled(AssistService.Component.SNMP)) {
            // SNMP処理が分離可ならアシスト側で実行する
            return snmpwalkOnErrorGetWithAssist(ipAddress, port, community, oidString, useCache);
        }

        if (useCache == 1) {
            // The lambda is the uncached query. executeWithTryLockCache runs it directly on a lock
            // timeout and otherwise hands it to executeSnmpRequestWithCache.
            return executeWithTryLockCache(ipAddress, port, community, oidString,
                () -> {
                    return snmpwalkOnErrorGetNoCache(ipAddress, port, community, oidString);
                });
        } else {
            return snmpwalkOnErrorGetNoCache(ipAddress, port, community, oidString);
        }
    }

    @Override
    public List<QueryData> snmpgetOnErrorWalk(String ipAddress, int port, String community,
                    String oidString) throws Exception {
        int useCache = ApplicationConfigUtil.getIntValue("enable.snmp.cache", 1);
        
        if (AssistService.getInstance().isComponentEnabled(AssistService.Component.SNMP)) {
            // SNMP処理が分離可ならアシスト側で実行する
            return snmpgetOnErrorWalkWithAssist(ipAddress, port, community, oidString, useCache);
        }

        if (useCache == 1) {
            return executeWithTryLockCache(ipAddress, port, community, oidString,
                () -> {
                    return snmpgetOnErrorWalkNoCache(ipAddress, port, community, oidString);
                });
        } else {
            return snmpgetOnErrorWalkNoCache(ipAddress, port, community, oidString);
        }
    }

    /**
     * The key is derived from address, port, community and OID, so only threads issuing the same
     * request to the same target share a lock. If the lock is taken within the timeout, the cached
     * path runs while it is held. Otherwise the loader runs with no lock and no cache, so the
     * query still happens. An InterruptedException from tryLock propagates to the caller.
     */
    private List<QueryData> executeWithTryLockCache(String ipAddress, int port, String community,
                    String oidString, SnmpUtil.SnmpCacheLoader loader) throws Exception {
        boolean gotLock = false;
        String key = getRequestHash(ipAddress, port, community, oidString);
        ReentrantLock lock = SnmpCacheManager.instance().getLockObject(key);
        try {
            gotLock = lock.tryLock(getTrylockTimeoutSeconds(), TimeUnit.SECONDS);
            if (gotLock) {
                return executeSnmpRequestWithCache(key, ipAddress, oidString, loader);
            } else {
                logger.debug("trylock timedout. do this with no-cache. ip={} oid={}", ipAddress, oidString);
                return loader.load();
            }
        } finally {
            // The lock is unlocked only when it was acquired, because unlocking a ReentrantLock
            // the thread does not hold throws IllegalMonitorStateException.
            if (gotLock) {
                lock.unlock();
            }
        }
    }

    @SuppressWarnings("rawtypes")
	public List<QueryData> snmpwalkOnErrorGetWithAssist(String ipAddress, int port, String community, String oidString, int useCache) {
        // The port parameter is not passed on; the assist request carries the address, community
        // and OID.
        return callSnmpAssist("walkget", ipAddress, community, oidString, useCache);
    }

    @SuppressWarnings("rawtypes")
	public List<QueryData> snmpgetOnErrorWalkWithAssist(String ipAddress, int port, String community, String oidString, int useCache) {
        return callSnmpAssist("getwalk", ipAddress, community, oidString, useCache);

    }
    
    /**
     * Posts to the assist service's /mon/snmp/{endpointName} endpoint. A non-OK status, any
     * exception, or a failed or empty reply all throw an IllegalStateException.
     */
    @SuppressWarnings("rawtypes")
    private List<QueryData> callSnmpAssist(String endpointName, String ipAddress, String community, String oidString, int useCache) {
        // A missing or non-numeric snmp_retry_count falls back to
        // SnmpMonitorConstants.DEFAULT_RETRY_COUNT.
        int snmpRetryCount = NumberUtils.toInt(ApplicationConfigUtil.getConfigValue("snmp_retry_count"),
        		SnmpMonitorConstants.DEFAULT_RETRY_COUNT);

        // timestamp
        Date curTime = new Date(); 

        SnmpAssistRequest request = new SnmpAssistRequest();
        request.setRequestId(requestId.incrementAndGet());
        request.setTimeStamp(DateUtil.formatDate(curTime, "yyyyMMddHHmmss"));
        request.setUseCache(useCache);
        request.setCollectId(0);
        request.setIpAddress(ipAddress);
        // The timeout and version come from this instance, so the assist service uses the values
        // set when the utility was created, for example by SnmpUtilFactory.
        request.setTimeout(this.getTimeout());
        request.setSnmpVersion(this.snmpVersion);
        request.setCommunity(community);
        request.setOidString(oidString);
        request.setRetryCount(snmpRetryCount);
        // The v3 credentials are copied only when an option object is present. For v1/v2c
        // instances these request fields are left unset.
        if (this.v3Opt != null) {
            request.setSnmpUserId(this.v3Opt.getSnmpUserId());
            request.setSnmpAuthProtocol(this.v3Opt.getSnmpAuthProtocol());
            request.setSnmpAuthPassword(this.v3Opt.getSnmpAuthPassword());
            request.setSnmpPrivProtocol(this.v3Opt.getSnmpPrivProtocol());
            request.setSnmpPrivPassword(this.v3Opt.getSnmpPrivPassword());
            request.setSnmpContextname(this.v3Opt.getSnmpContextname());
            request.setSnmpEngineid(this.v3Opt.getSnmpEngineid());
            request.setSnmpSecurityLevel(this.v3Opt.getSnmpSecurityLevel());
        }

        try {
	        // url of the assist endpoint
	        String endPoint = String.format("%s/mon/snmp/%s",
	        		AssistService.getInstance().getServiceUrl(), endpointName);
	
	        HttpHeaders headers = new HttpHeaders();
	        MediaType mediaType = new MediaType("application", "json", Charset.forName("UTF-8"));
	        headers.setContentType(mediaType);
	
	        logger.debug(new StringBuilder("reqId=").append(request.getRequestId())
	        			.append(", timestamp=").append(request.getTimeStamp())
	        			.append(", host=").append(ipAddress)
	                    .append(", endPoint=").append(endPoint)
	                    .append(", oid=").append(oidString).toString());
	        
	        Instant start = Instant.now(); 
	        
	        // call
	        RestClient restApiCaller = new RestClient();
	        ResponseEntity<Map> response = restApiCaller.exchange(endPoint, request, headers, HttpMethod.POST);
	        
	        Instant end = Instant.now();
	        long elapsedMs = Duration.between(start, end).toMillis();
	        
	        // Only an exact 200 OK is parsed. Any other status logs the body's "message" and falls
	        // through to the throw at the end of the method.
	        if (response.getStatusCode() == HttpStatus.OK) {
	            logger.info(new StringBuilder("reqId=").append(request.getRequestId())
	        			.append(", timestamp=").append(request.getTimeStamp())
	        			.append(", host=").append(ipAddress)
	                    .append(", endPoint=").append(endpointName)
	                    .append(", sc=").append(response.getStatusCode())
	                    .append(", elapsedMs=").append(elapsedMs).toString());

	        	// Exceptions thrown while parsing the body are caught below and rethrown.
	        	return buildQueryDataFromAssist(response.getBody());	
	        } else {
	        	String message = (String)response.getBody().get("message");
	            logger.error(new StringBuilder("reqId=").append(request.getRequestId())
	        			.append(", timestamp=").append(request.getTimeStamp())
	        			.append(", host=").append(ipAddress)
	                    .append(", endPoint=").append(endpointName)
	                    .append(", sc=").append(response.getStatusCode())
	                    .append(", elapsedMs=").append(elapsedMs)
	                    .append(", message=").append(message).toString());
	        }
	    } catch (Exception e) {
            // Every failure is caught here: transport errors, a null body on a non-OK status, and
            // exceptions from buildQueryDataFromAssist. Each is rethrown as an
            // IllegalStateException that keeps the message and cause.
            logger.error(new StringBuilder("reqId=").append(request.getRequestId())
        			.append(", timestamp=").append(request.getTimeStamp())
        			.append(", host=").append(ipAddress)
                    .append(", endPoint=").append(endpointName)
	                .append(", error=").append(e.getClass())
                    .append(", message=").append(e.getMessage()).toString());
            throw new IllegalStateException(e.getMessage(), e);
	    }

        // Reached only when the status was not 200 OK and nothing threw.
        throw new IllegalStateException("snmp assist request failed. reqId=" + request.getRequestId());
    }
    
    /**
     * A missing successFlg fails on unboxing, and false throws with the reply's message. A null or
     * empty varBindings list also throws. Otherwise each binding becomes one QueryData in reply
     * order. For example, Data "eth0" gives valueType 1, while a numeric Data 42 gives valueType 0
     * with value "42".
     */
    @SuppressWarnings("rawtypes")
	private List<QueryData> buildQueryDataFromAssist(Map response) throws Exception {
    	List<QueryData> queryResultList = Lists.newArrayList();

    	// check response
        Boolean successFlg = (Boolean)response.get("successFlg");
        String message = (String)response.get("message");
        if (! successFlg) {
        	throw new Exception(message);
        }
        
        // create response
        @SuppressWarnings("unchecked")
		ArrayList<Map> varBindings = (ArrayList<Map>) response.get("varBindings");
        if (ObjectUtils.isEmpty(varBindings)) {
        	throw new Exception("VarBindings is null");
        }
        
        varBindings.forEach(val -> {
        	Object id = val.get("Id");
        	Object data = val.get("Data");
            // 文字列なら1, それ以外は0
            int valueType = (data instanceof String) ? 1 : 0;

            // Id is stored as both OID and syntax string. A missing Id or Data throws, which
            // callSnmpAssist rethrows.
            QueryData r = new QueryData();
            r.setOid(id.toString());
            r.setSyntaxString(id.toString());
            r.setValue(data.toString());
            r.setValueType(valueType);
            queryResultList.add(r);
        });
        
        return queryResultList;
    }
}
