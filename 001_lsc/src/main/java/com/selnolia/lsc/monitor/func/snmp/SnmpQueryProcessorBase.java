/*
 * Shared base for SNMP query processors, holding one static SnmpInterfaceManager and one
 * OidMgmtService for all subclasses. querySnmpGeneneral checks the OID against OID management,
 * walks it on the device and wraps every returned value in a PluginResult. isTimeout compares two
 * timestamps against a limit given in seconds.
 */
package com.selnolia.lsc.monitor.func.snmp;

import com.selnolia.lsc.db.collect.service.OidMgmtService;
import com.selnolia.lsc.db.collect.vo.OidMgmtVO;
import com.selnolia.lsc.monitor.plugin2.helper.ModPluginResponseObject;
import com.selnolia.lsc.monitor.plugin2.helper.ModValueObject;
import com.selnolia.lsc.monitor.plugin2.PluginResult;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.util.Date;
import java.util.List;

public abstract class SnmpQueryProcessorBase implements ISnmpQueryProcessor {

    protected static final SnmpInterfaceManager snmpInterfaceManager = new SnmpInterfaceManager();
    protected static final OidMgmtService oidMgmtService = new OidMgmtService();

    /**
     * Snmp 범용 조회 
     * 
     * @param snmpPollingConfig 조회 설정
     * @return 조회 결과
     * @throws SnmpNoSuchObjectException 등록되지 않은 oid
     */
    protected PluginResult querySnmpGeneneral(SnmpMonitoringConfig snmpPollingConfig) throws SnmpNoSuchObjectException {
        String oidString = snmpPollingConfig.getOidString();
        
        // The second argument, true, is passed as given. A null result means the OID is not
        // registered, which leads to the exception below instead of a device query.
        OidMgmtVO selectOidMgmt = oidMgmtService.selectOid(oidString, true);
        
        if (selectOidMgmt != null) {
            String ipAddress = snmpPollingConfig.getIpAddress();
            snmpPollingConfig.getProtocol();
            String community = snmpPollingConfig.getCommunity();
            int version = snmpPollingConfig.getSnmpVersion();
            SnmpV3Option v3Opt = snmpPollingConfig.getSnmpV3Option();
            int port = ApplicationConfigUtil.getIntValue("collect_snmp_port", 161);
            // Unlike SnmpInterfaceManager, this utility comes from SnmpUtilFactory and uses only
            // the version and the v3 options.
            SnmpUtil snmpUtil = SnmpUtilFactory.createSnmpUtility(version, v3Opt);
            
            PluginResult response = new PluginResult();
            try {
                // Set before the walk, so a failed result still carries the operation type.
                response.setOperationType(SnmpOperationType.snmpwalk);
                
                // Each returned row becomes one value, in the order returned, carrying its value
                // and type but no name.
                List<QueryData> queryResultList = snmpUtil.snmpwalkOnErrorGet(ipAddress, port, community, oidString);
                ModPluginResponseObject queryResponse = new ModPluginResponseObject();
                for (QueryData queryResult : queryResultList) {
                    ModValueObject resultObject = new ModValueObject();
                    resultObject.setValue(queryResult.getValue()); 
                    resultObject.setValueType(queryResult.getValueType());                  
                    queryResponse.addValue(resultObject);   
                }
                response.setSuccess(true);
                response.setResponse(queryResponse);
                
                return response;
            } catch (Exception e) {
                // Any exception from the walk is reported through the result, with success false
                // and the exception message, rather than thrown.
                response.setSuccess(false);
                response.setErrorMessage(e.getMessage());
            } 
            return response;
        } else {

            GlobalMessageSourceAccessor msgAccessor = GlobalMessageSourceAccessor.instance();
            String[] args = {oidString};
            // The OID string is the single message argument.
            String errorMessage = msgAccessor.getMessage("lsc.monitor.collect.support.snmp.no.exist.oid", args);            
            throw new SnmpNoSuchObjectException(errorMessage);
        }
    }    
    
    /**
     * The check includes the limit itself: start 0 ms, end 5,000 ms and timeoutSec 5 give 5,000 >=
     * 5,000, so the result is true.
     */
    protected boolean isTimeout(Date tmStart, Date tmEnd, int timeoutSec) {
        long elapsedTimeMs = tmEnd.getTime() - tmStart.getTime();
        long timeoutMs =  timeoutSec * 1000;

        if (elapsedTimeMs >= timeoutMs) {
            return true;
        }
        return false;
    }
}
