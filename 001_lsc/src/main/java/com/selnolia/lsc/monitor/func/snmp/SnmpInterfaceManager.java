/*
 * Collects per-interface state and traffic counters for a device over SNMP and turns them into
 * plugin responses. getInterfaceList does the main work. It reads a per-IP SnmpInterfaceCache held
 * in a static map and refreshes it when it is not fresh. It joins the walked tables by the last
 * OID index and computes bit-per-second rates against the latest record in a static
 * InterfaceRecorder, keyed by collect id and interface name. The five snmpget methods each call
 * getInterfaceList and copy one field per interface into a ModPluginResponseObject.
 * getInterfaceNameList walks the device directly and bypasses both the cache and the history.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.google.common.collect.Lists;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 장비의 인터페이스 정보 관리 Manager 
 *
 */
public class SnmpInterfaceManager {

    protected static final Logger logger = LogManager.getLogger(SnmpInterfaceManager.class);	

    /**
     * History of earlier InterfaceData samples. It is static, so every SnmpInterfaceManager
     * instance reads and writes the same records, and getInterfaceList adds only records whose
     * ifStatus is "1".
     */
    private static InterfaceRecorder ifHistoryTable = new InterfaceRecorder();

    // 장비별 인터페이스 정보 캐쉬
    private static ConcurrentMap<String, SnmpInterfaceCache> devInterfaceCache = new ConcurrentHashMap<>();
    
    // 장비의 인터페이스명 리스트 조회 
    public List<String> getInterfaceNameList(SnmpMonitoringConfig snmpMonitoringConfig){
        // 1. 인터페이스 정보 조회
        String ipAddress = snmpMonitoringConfig.getIpAddress();
        String protocol = snmpMonitoringConfig.getProtocol();
        String community = snmpMonitoringConfig.getCommunity(); 
        int version = snmpMonitoringConfig.getSnmpVersion(); 
        SnmpV3Option v3Opt = snmpMonitoringConfig.getSnmpV3Option();

        // Returned as it stands on any SNMP or parsing failure, so callers get an empty or partial
        // list rather than an exception.
        List <String> ifNameList = Lists.newArrayList();        
        // Port comes from the collect_snmp_port setting and defaults to the standard SNMP agent
        // port 161.
        int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);

        // A new SnmpUtil is built on every call from the config's protocol, version and v3 options
        // (null unless the version is 3), and the community is passed to each walk.
        SnmpUtil snmpUtil = new SnmpUtil(protocol, version, v3Opt);    
        try{ 
            // Two live walks happen on every call. Unlike getInterfaceList, this method consults
            // no cache and applies no operStatus filter.
            List<QueryData> ifTypeList    = snmpUtil.snmpwalk(ipAddress, port, community, "1.3.6.1.2.1.2.2.1.3");  // ifType
            List<QueryData> ifDescList    = snmpUtil.snmpwalk(ipAddress, port, community, "1.3.6.1.2.1.2.2.1.2");  // ifDescr
            List<QueryData> ethIfList     = new ArrayList<QueryData>(); // eth InterfaceName 만 담을 리스트
            for( QueryData r : ifTypeList ){
                if( r.getValue().equals("24") )
                    continue; // softwareLoopback(24) 제외
                ethIfList.add(r);
            }
            // 해당장비의 이더넷 인터페이스명 리스트
            for( QueryData eth : ethIfList ){
                String portIndex = eth.getOidLastIndex();   // portIndex
                String ifName = "";
                for( QueryData cur : ifDescList ){
                    if( cur.getOidLastIndex().equals(portIndex) ){    // interface name (Desc)
                        // Lowercased, which matches the names getInterfaceList produces.
                        ifName = cur.getValue().toLowerCase();
                        ifNameList.add(ifName);
                        break;
                    }						
                }
            }
            
            return ifNameList;
        }catch(Exception e){ logger.error(e.getMessage(), e); } 
        return ifNameList;
    }
    
    // 2. 인터페이스 정보 조회 및 리스트 리턴
    public List<InterfaceData> getInterfaceList(SnmpMonitoringConfig snmpMonitoringConfig){
        
        /*
         * 트래픽 계산
         * delta = (현재 카운팅 바이트의 수) - (이전에 저장된 카운팅 바이트의 수)
         * bps   = (delta * 8) / (경과 초)
         */
        Integer collectId = snmpMonitoringConfig.getCollectId();
        // collectId and the lowercased interface name together form the key for the history lookup
        // and save below, so configs with the same collect id read and write the same baselines.
        String ipAddress  = snmpMonitoringConfig.getIpAddress();
        // oidOptValue also works as an interface-name filter: null or empty keeps every interface,
        // otherwise only the one whose ifDescr matches ignoring case is kept.
        String targetName = snmpMonitoringConfig.getOidOptValue();
        List<InterfaceData> portList = new ArrayList<InterfaceData>();
        
        try{
            int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);
            
            // 2-1. 장비의 인터페이스 정보 캐쉬
            SnmpInterfaceCache devIfList = null;
            // Cache entries are per IP address and stay in the static map for the life of the
            // process. A newly created entry goes through the same isFresh check below as an
            // existing one.
            if( devInterfaceCache.containsKey(ipAddress) ){ // devInterfaceCache exist
                devIfList = devInterfaceCache.get(ipAddress);
            }else{                                          // devInterfaceCache no exist
                devIfList = new SnmpInterfaceCache();
                devInterfaceCache.put(ipAddress, devIfList); 
            }
            
            // Only a stale entry triggers a device query; otherwise the tables from the last
            // refresh are reused, so readings are as old as that refresh.
            if( !devIfList.isFresh() ) // devInterfaceCache 최신 정보가 아니면 최신상태로 갱신
                devIfList.refresh(snmpMonitoringConfig, port); // 인터페이스 정보 갱신
            List<QueryData> ifTypeList    = devIfList.getIfTypes();
            List<QueryData> ifDescList    = devIfList.getIfDescrs();
            List<QueryData> ifOpeList     = devIfList.getIfOperStatuses();
            List<QueryData> ifOutList     = devIfList.getIfOutOctets();
            List<QueryData> ifInList      = devIfList.getIfInOctets();
            List<QueryData> ethIfList     = new ArrayList<QueryData>(); // eth InterfaceName 만 담을 리스트  
            // Keeps an interface only if its type is not 24 and it has an operStatus row whose
            // value is not 6. An interface with no operStatus row at all is also dropped.
            for( QueryData r : ifTypeList ){
                if( r.getValue().equals("24") )        continue; // softwareLoopback(24) 제외
                String portIndex = r.getOidLastIndex();     // portIndex
                for( QueryData ifOperStatus : ifOpeList ){
                    if( ifOperStatus.getOidLastIndex().equals(portIndex) ){     // operState
                        String ope = ifOperStatus.getValue(); 
                        if(!ope.equals("6"))   // notPresent(6) 제외
                            ethIfList.add(r);   
                        break;
                    }
                }
            }
            // Rates use the cache's last update time rather than the current clock, so the elapsed
            // time is measured between the moments the counters were read.
            long currentTime = devIfList.getLastUpdateTime(); // 업데이트 time
            
            // 2-2. 해당장비의 이더넷 인터페이스 정보 설정
            for( QueryData eth : ethIfList ){
                String portIndex = eth.getOidLastIndex();   // portIndex
                String ifName = "";
                // Each attribute is found by a linear scan on the index. A missing row leaves the
                // default: an empty name, an empty status or a counter of 0.
                for( QueryData cur : ifDescList ){
                    if( cur.getOidLastIndex().equals(portIndex) ){ // interface name (Desc)
                        ifName = cur.getValue().toLowerCase();
                        break;
                    }       
                }
                // When a filter is set, an interface with no description (name "") is always
                // skipped.
                if( targetName!=null && !targetName.isEmpty() && !ifName.equalsIgnoreCase(targetName) )
                    continue; // 지정된 인터페이스명이 아니면 skip
                
                // operStatus
                String ifStatus = "";
                for( QueryData cur : ifOpeList ){
                    if( cur.getOidLastIndex().equals(portIndex) ){ // interface operstatus
                        ifStatus = cur.getValue();
                        break;
                    }       
                }
                
                // outTraffic
                long outCounter = 0;
                for( QueryData cur : ifOutList ){
                    if( cur.getOidLastIndex().equals(portIndex) ){ // interface out counter
                        // Long.valueOf throws on a non-numeric value. The outer catch then ends
                        // the loop, and the interfaces already added are returned.
                        outCounter = Long.valueOf(cur.getValue());
                        break;
                    }       
                }
        
                // inTraffic
                long inCounter = 0;
                for( QueryData cur : ifInList ){
                    if( cur.getOidLastIndex().equals(portIndex) ){ // interface in counter
                        inCounter = Long.valueOf(cur.getValue());
                        break;
                    }       
                }
                
                long outTrafficDelta = 0; // 기직전 송신트래픽  
                long inTrafficDelta = 0;  // 기직전 수신트래픽     
                long outTrafficBps = 0;
                long inTrafficBps = 0;
                // The baseline is the latest stored record for this collect id and name. If there
                // is none, all deltas and rates stay 0 for this first sample.
                InterfaceData prev = ifHistoryTable.findLatestRecord(collectId, ifName, -1L);
                if( prev!=null ) { // 이전에 저장된 값과 비교
                    // A counter of 0 (read as 0, or not found) skips the delta and leaves it at 0.
                    // A counter lower than the stored one, as after a wrap or reset, is clamped to
                    // 0 instead of producing a negative rate.
                    if( outCounter>0 ){
                        outTrafficDelta = outCounter - prev.getOutCounter();
                        if( outTrafficDelta < 0 ) 
                            outTrafficDelta = 0; // over or 0
                    }
                    if( inCounter>0 ){              
                        inTrafficDelta = inCounter - prev.getInCounter();
                        if( inTrafficDelta < 0 ) 
                            inTrafficDelta = 0; // over or 0
                    }
                    // Elapsed time is truncated to whole seconds, and anything under 1000 ms gives
                    // 0, which leaves both rates at 0. Example: out counter 1,000,000 stored at
                    // 10,000 ms and 1,250,000 now at 70,000 ms gives delta 250,000 and sec 60, so
                    // bps = 2,000,000 / 60 = 33,333 after integer division.
                    long sec = (currentTime - prev.getRegTime())/1000;
                    if( sec!=0 && outTrafficDelta!=0){
                        long tmp = outTrafficDelta * 8 ;
                        outTrafficBps = tmp / sec ;
                    }
                    if( sec!=0 && inTrafficDelta!=0){
                        long tmp = inTrafficDelta * 8 ;
                        inTrafficBps = tmp / sec ;
                    }
                }
                
                // 2-3~5. 인터페이스 정보 데이터 설정
                InterfaceData p = new InterfaceData();
                p.setCollectId(collectId); // collectId
                p.setRegTime(currentTime);
                p.setIfName(ifName);  
                p.setIfStatus(ifStatus);
                p.setInCounter(inCounter);
                p.setOutCounter(outCounter);
                p.setInTrafficDelta(inTrafficDelta);
                p.setOutTrafficDelta(outTrafficDelta);
                p.setInTrafficBps(inTrafficBps);
                p.setOutTrafficBps(outTrafficBps);
              
                portList.add(p);
                
                // Only up interfaces update the stored history, so a sample from a down interface
                // leaves its baseline unchanged.
                if( ifStatus.equals("1") )
                    ifHistoryTable.saveRecord(p); // 최근정보 저장 (up 상태만)
            }
        }catch(Exception e){ logger.error(e.getMessage()); } 
        
        // Reached on success and after any exception, so the list may be empty or partial but is
        // never null.
        return portList;
        
    }       
    // 3-1. 상태값 조회 - UP/DOWN
    public ModPluginResponseObject snmpgetIfStatus(SnmpMonitoringConfig snmpMonitoringConfig){
        // The five snmpget methods differ only in which InterfaceData field becomes the value.
        // Each entry is named by the interface name and given value type 0.
        ModPluginResponseObject response = new ModPluginResponseObject();
        
        // getInterfaceList returns a list on every path, so this check always passes, and an empty
        // list yields a response with no values.
        List<InterfaceData> ifList = getInterfaceList(snmpMonitoringConfig);
        if( ifList!=null ){
            for( InterfaceData ifi : ifList ){
                ModValueObject resultObject = new ModValueObject();
                resultObject.setName(ifi.getIfName());
                resultObject.setValue(ifi.getIfStatus()); 
                resultObject.setValueType(0);                
                response.addValue(resultObject);                
            }       
            return response;
        }           
        
        return response;    
    }
    
    // 3-2. 수신 패킷 bit 조회
    public ModPluginResponseObject snmpgetIfInCounter(SnmpMonitoringConfig snmpMonitoringConfig){
        ModPluginResponseObject response = new ModPluginResponseObject();
        
        List<InterfaceData> ifList = getInterfaceList(snmpMonitoringConfig);
        if( ifList!=null ) {
            for( InterfaceData ifi : ifList ){
                ModValueObject resultObject = new ModValueObject();
                resultObject.setName(ifi.getIfName());
                // Reports the cumulative ifInOctets counter as read, not a delta.
                resultObject.setValue(String.valueOf(ifi.getInCounter())); 
                resultObject.setValueType(0);                
                response.addValue(resultObject);                
            }       
            return response;
        }                   
        
        return response;    
    }
    
    // 3-3. 수신 패킷 bps 조회
    public ModPluginResponseObject snmpgetIfInBps(SnmpMonitoringConfig snmpMonitoringConfig){
        ModPluginResponseObject response = new ModPluginResponseObject();
        
        List<InterfaceData> ifList = getInterfaceList(snmpMonitoringConfig);
        if( ifList!=null ) {
            for( InterfaceData ifi : ifList ){
                ModValueObject resultObject = new ModValueObject();
                resultObject.setName(ifi.getIfName());
                // Rate taken from getInterfaceList. It is 0 on the first sample, after the counter
                // went backwards, or when less than a second had passed.
                resultObject.setValue(String.valueOf(ifi.getInTrafficBps())); 
                resultObject.setValueType(0);                
                response.addValue(resultObject);                
            }       
            return response;
        }                   
        
        return response;    
    }           
    
    // 3-4. 송신 패킷 bit 조회
    public ModPluginResponseObject snmpgetIfOutCounter(SnmpMonitoringConfig snmpMonitoringConfig){
        ModPluginResponseObject response = new ModPluginResponseObject();
        
        List<InterfaceData> ifList = getInterfaceList(snmpMonitoringConfig);
        if( ifList!=null ) {
            for( InterfaceData ifi : ifList ){
                ModValueObject resultObject = new ModValueObject();
                resultObject.setName(ifi.getIfName());
                // Reports the cumulative ifOutOctets counter as read, not a delta.
                resultObject.setValue(String.valueOf(ifi.getOutCounter())); 
                resultObject.setValueType(0);                
                response.addValue(resultObject);                
            }       
            return response;
        }                       
        
        return response;    
    }

    // 3-5. 송신 패킷 bps 조회
    public ModPluginResponseObject snmpgetIfOutBps(SnmpMonitoringConfig snmpMonitoringConfig){
        ModPluginResponseObject response = new ModPluginResponseObject();
        
        List<InterfaceData> ifList = getInterfaceList(snmpMonitoringConfig);
        if( ifList!=null ) {
            for( InterfaceData ifi : ifList ){
                ModValueObject resultObject = new ModValueObject();
                resultObject.setName(ifi.getIfName());
                // Outbound rate, with the same rules for zero as the inbound rate.
                resultObject.setValue(String.valueOf(ifi.getOutTrafficBps())); 
                resultObject.setValueType(0);                
                response.addValue(resultObject);                
            }       
            return response;
        }                       
        
        return response;    
    }
}
