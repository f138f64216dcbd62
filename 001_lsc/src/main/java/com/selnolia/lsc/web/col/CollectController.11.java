package com.selnolia.lsc.web.col;

import com.selnolia.lsc.db.collect.vo.AlertConditionMgmtVO;
import com.selnolia.lsc.db.collect.vo.AlertEmailVO;
import com.selnolia.lsc.db.collect.vo.MonitoringParamMgmtVO;
import com.selnolia.lsc.db.collect.vo.SnmpMonitoringMgmtVO;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;
import com.selnolia.lsc.web.cmm.BaseController;
import java.util.List;
import java.util.Locale;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.stereotype.Controller;

@Controller
public class CollectController extends BaseController {
	private Logger logger = LogManager.getLogger(CollectController.class);

	
	// Builds the JSON describing the watch items of a collect: monitoring parameters,
	// alert conditions, mail addresses and, for SNMP collects, the SNMP settings.
	private JSONObject getBaseWatchItemMonitoringInfo(Integer collectId, MonitoringParamMgmtVO mpmVo, Locale locale, String collectType) 
	{			
		JSONObject jObject = new JSONObject();
		
		// Callers get null, not an empty object, when there is no monitoring parameter record.
		if ( mpmVo == null ) {
			return null;
		}
		
		List<AlertConditionMgmtVO> alertConditionList = collectMgmtService.selectAlertConditionList(collectId);
		List<AlertEmailVO> alertEmailList = collectMgmtService.selectCollectAlertEmail(collectId);
		

		// monAction must not be null; it is compared below when building the ON/OFF options.
		String watchOnOff = mpmVo.getMonAction();
				
		String timeout = String.valueOf(mpmVo.getTimeout());

		String ipAddress = mpmVo.getIpAddress();
		
		
		
		String analysisType = mpmVo.getAnalysisType();
		// 1 : ETM
		// 2 : Match
		
		JSONParser jParser = new JSONParser();
		JSONArray monModParamList = null;
		JSONArray monItemParamList = null;

		JSONArray siteObjectList = new JSONArray();
		JSONArray matchObjectList = new JSONArray();

		// On a parse error the lists stay null. The update loop is skipped and "monModParamList"
		// is sent as null.
		try{
			monModParamList = (JSONArray) jParser.parse(mpmVo.getMonModParam());
			monItemParamList = (JSONArray) jParser.parse(mpmVo.getMonItemParam());
		}catch(ParseException e){
			logger.error(e.getMessage(), e);
		}
		

		//update Param Value
		if ( monModParamList != null ){
			if(monModParamList.size() > 0) {
				
				// Each module parameter takes its value from every item parameter with the same
				// mon_para_id, so the last match wins. A module parameter with no match keeps its
				// own value.
				for(int i = 0; i < monModParamList.size(); i++){
					JSONObject monModParam  = (JSONObject)monModParamList.get(i);
					
					String monParaId = (String)monModParam.get("mon_para_id");
					for(int j = 0; j < monItemParamList.size(); j++){
						JSONObject obj = (JSONObject)monItemParamList.get(j);
						String tmpParaId = (String)obj.get("mon_para_id");
						if(monParaId.equals(tmpParaId)){
							// A string value is copied as is. Anything else is stored as a JSON
							// array, so an item value that is a number or object would fail this
							// cast.
							if(obj.get("mon_para_value") instanceof String ){
								monModParam.put("mon_para_value",(String)obj.get("mon_para_value"));
								
								// For URL collects, module parameter "2" set to "ETM" overrides
								// the stored analysis type with "1". No parameter value switches
								// it the other way, so a stored "2" stays unless this one says
								// ETM.
								if( tmpParaId.equals("2") && collectType.equals("URL")) {
									String mType = (String)obj.get("mon_para_value");
									if(mType.equals("ETM")){
										analysisType = "1"; // ETM
									}
								}
							}else{
								monModParam.put("mon_para_value",(JSONArray)obj.get("mon_para_value"));
							}
							
							// mon_para_req is always present on a matched parameter and defaults
							// to "" when the item lacks it.
							if( obj.containsKey("mon_para_req")){
								monModParam.put("mon_para_req",(String)obj.get("mon_para_req"));
							}else{
								monModParam.put("mon_para_req","");
							}
						}
					}
				}
			}			
		}
		
		
		// The override above must run first, because this branch and the "analysisType" field
		// written at the end both read the possibly changed value. Any value other than "1" or "2"
		// leaves both condition lists empty.
		if(analysisType.equals("1")) {			
			
			for(AlertConditionMgmtVO vo : alertConditionList){
				// conditions of the same group number are merged into one site object
				boolean isGroup = false;
				
				for (int i=0;i<siteObjectList.size();i++){
					JSONObject obj = (JSONObject)siteObjectList.get(i);
					// Group numbers are compared as strings because "num" holds the value stored
					// from getGroupNum(). Example: conditions (group 5, operator "1", 80) and
					// (group 5, operator "3", 10) give one object with num 5, limitUp 80 and
					// limitDown 10.
					if(String.valueOf(obj.get("num")).equals(vo.getGroupNum().toString())){
						isGroup = true;					
						// Only operators "1" and "3" set a limit. A condition with any other
						// operator still creates its group but adds no limit.
						if(vo.getOperator().equals("1"))
							obj.put("limitUp",vo.getCondValue());
						else if(vo.getOperator().equals("3"))
							obj.put("limitDown", vo.getCondValue());
						break;
					}
				}
				
				// Month, week, day, hour, detect count and detect type come only from the first
				// condition of each group. Later conditions in the same group add limits only.
				if(isGroup == false){
					JSONObject siteObj = new JSONObject();
					
					siteObj.put("month",vo.getMonth());
					siteObj.put("week",vo.getDayOfWeek());
					siteObj.put("day",vo.getDay());
					siteObj.put("hour",vo.getHour());
					siteObj.put("detectCount",vo.getJudgeCount());
					siteObj.put("detectType",vo.getAlertType());
					siteObj.put("num",vo.getGroupNum());

					if(vo.getOperator().equals("1"))
						siteObj.put("limitUp",vo.getCondValue());
					else if(vo.getOperator().equals("3"))
						siteObj.put("limitDown", vo.getCondValue());
					
					siteObjectList.add(siteObj);
				}
			}
		} else if ( analysisType.equals("2")  ) {			
			matchObjectList =  buildMatchObjectList(alertConditionList);
		}
		
		JSONArray mailAddrList = null;
		
		mailAddrList =  buildMailAddrList(alertEmailList);

		jObject.put("collectId", collectId);
		jObject.put("siteObjectList", siteObjectList);
		jObject.put("matchObjectList", matchObjectList);
		jObject.put("monModParamList", monModParamList);
		jObject.put("mailAddrList", mailAddrList);
		jObject.put("monItemName", mpmVo.getCollectDispName());

		jObject.put("monAction", watchOnOff);
		
		JSONObject defItem1 = new JSONObject();
		JSONObject obj1 = new JSONObject();
		obj1.put("id", "action_y");
		obj1.put("name", "mon_action");
		obj1.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale)+"ON");
		// Each option value is the option code, plus ":Y" or ":N" when monAction is set. Example:
		// monAction "0" gives action_y "1:N" and action_n "0:Y". An empty monAction gives the bare
		// codes "1" and "0".
		obj1.put("value", "1"+ (watchOnOff.equals("") ?"" : (watchOnOff.equals("1")?":Y" : ":N")));
		JSONObject obj2 = new JSONObject();
		obj2.put("id", "action_n");
		obj2.put("name", "mon_action");
		obj2.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale)+"OFF");
		obj2.put("value", "0"+ (watchOnOff.equals("") ?"" : (watchOnOff.equals("0")?":Y" : ":N")));

		JSONArray arry = new JSONArray();
		arry.add(obj1);
		arry.add(obj2);
		
		defItem1.put("view_type", "R" );
		defItem1.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch", locale)+("ON/OFF"));
		defItem1.put("value", arry);
		defItem1.put("req", "1");		

		JSONObject defItem2 = new JSONObject();
		JSONObject obj11 = new JSONObject();
		obj11.put("id", "caution_count");
		obj11.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.caution",locale));
		obj11.put("value", mpmVo.getCautionCount());
		JSONObject obj21 = new JSONObject();
		obj21.put("id", "warning_count");
		obj21.put("title",GlobalMessageSourceAccessor.instance().getMessage("lsc.title.warning",locale));
		obj21.put("value", mpmVo.getWarningCount());
		JSONArray arry1 = new JSONArray();
		arry1.add(obj11);
		arry1.add(obj21);
		
		defItem2.put("view_type", "I" );
		defItem2.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch.error.count", locale));
		defItem2.put("value", arry1);
		
		JSONObject defItem3 = new JSONObject();
		defItem3.put("id", "watch_name");
		defItem3.put("title",GlobalMessageSourceAccessor.instance().getMessage("lsc.title.watch_name",locale) +GlobalMessageSourceAccessor.instance().getMessage("lsc.title.name",locale));
		defItem3.put("value", mpmVo.getCollectDispNameMod());		
		defItem3.put("view_type", "T" );
		defItem3.put("size", "variable" );
		defItem3.put("req", "1" );
		
		JSONObject defItem4 = new JSONObject();
		defItem4.put("id", "ip_addr");
		defItem4.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.ip_address", locale));
		defItem4.put("value", ipAddress);
		defItem4.put("view_type", "T" );
		defItem4.put("size", "variable" );
		defItem4.put("req", "1" );
		
		
		JSONObject defItem5 = new JSONObject();
		defItem5.put("id", "timeout");
		defItem5.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.timeout", locale));
		defItem5.put("value", timeout);
		defItem5.put("view_type", "T" );
		defItem5.put("size", "4" );
		defItem5.put("cls", "text_right cls_chk_num_val");		
		defItem5.put("req", "1" );
		
		// Items are added in display order, and the SNMP items are always appended after these
		// five.
		JSONArray jArray = new JSONArray();
		jArray.add(defItem1);
		jArray.add(defItem2);
		jArray.add(defItem3);		
		jArray.add(defItem4);
		jArray.add(defItem5);
		
		// SNMP settings are read and shown only for collects of type "SNP".
		if(collectType.equals("SNP")){
			
			//Get SNMP Data
			SnmpMonitoringMgmtVO smmVo =  collectMgmtService.selectSnmpMonitoring(collectId, false);
			
			// These SNMP settings are compared with equals below, so version, level and both
			// protocol values must be non-null.
			String snmpVersion = smmVo.getSnmpVersion();
			String snmpCommunity = smmVo.getCommunity();
			String snmpUserId = smmVo.getSnmpUserId();
			String snmpLevel = smmVo.getSnmpLevel();
			
			String snmpPauthProtocol = smmVo.getpAuthProtocol();
			String snmpPauthPassword = smmVo.getpAuthPassword();
			
			String snmpPrivProtocol = smmVo.getSnmpPrivProtocol();
			String snmpPrivPassword = smmVo.getSnmpPrivPassword();
			
			String snmpContextName = smmVo.getSnmpContextname();
			String snmpEngined = smmVo.getSnmpEngined();
			
			JSONObject defItem6 = new JSONObject();
			JSONObject obj12 = new JSONObject();
			obj12.put("title", "1");
			// The option titles 1, 2 and 3 carry the codes 0, 1 and 3, so version "1" marks the
			// second option. The int is joined to the suffix as text, giving for example "0:Y".
			obj12.put("value", ((int)0)+(snmpVersion.equals("0")?":Y" : ":N"));
			JSONObject obj22 = new JSONObject();
			obj22.put("title", "2");
			obj22.put("value", ((int)1)+(snmpVersion.equals("1")?":Y" : ":N"));
			JSONObject obj3 = new JSONObject();
			obj3.put("title", "3");
			obj3.put("value", ((int)3)+ (snmpVersion.equals("3")?":Y" : ":N"));
			
			JSONArray arry2 = new JSONArray();
			arry2.add(obj12);
			arry2.add(obj22);
			arry2.add(obj3);
			
			defItem6.put("id", "watch_snmp_version");
			defItem6.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.version", locale));
			defItem6.put("value", arry2);
			defItem6.put("view_type", "S" );
			// The SNMP version and security level selects name this client-side handler. The two
			// protocol selects have an empty event.
			defItem6.put("event", "snmpOptShowAndHide()" );
			JSONObject defItem7 = new JSONObject();
			defItem7.put("id", "watch_community");
			defItem7.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.community",locale));
			defItem7.put("value", snmpCommunity);
			defItem7.put("view_type", "T" );
			defItem7.put("size", "variable" );
			JSONObject defItem8 = new JSONObject();
			defItem8.put("id", "watch_snmp_user_id");
			defItem8.put("title",GlobalMessageSourceAccessor.instance().getMessage("lsc.title.username",locale));
			defItem8.put("value", snmpUserId);
			defItem8.put("view_type", "T" );
			defItem8.put("size", "variable" );
			defItem8.put("cls", "" );
			JSONObject defItem9 = new JSONObject();
			JSONObject obj13 = new JSONObject();
			obj13.put("title", "noAuthNoPriv");
			// Security level codes run 1 to 3, unlike the version and protocol codes, which start
			// at 0.
			obj13.put("value", ((int)1)+(snmpLevel.equals("1")?":Y" : ":N"));
			JSONObject obj23 = new JSONObject();
			obj23.put("title", "authNoPriv");
			obj23.put("value", ((int)2)+(snmpLevel.equals("2")?":Y" : ":N"));
			JSONObject obj31 = new JSONObject();
			obj31.put("title", "authPriv");
			obj31.put("value", ((int)3)+(snmpLevel.equals("3")?":Y" : ":N"));
			JSONArray arry3 = new JSONArray();
			arry3.add(obj13);
			arry3.add(obj23);
			arry3.add(obj31);
			
			defItem9.put("id", "watch_snmp_level");
			defItem9.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.level", locale));
			defItem9.put("value", arry3);
			defItem9.put("view_type", "S" );
			defItem9.put("event","snmpOptShowAndHide()" );
			JSONObject defItem10 = new JSONObject();
			JSONObject obj14 = new JSONObject();
			obj14.put("title", "MD5");
			// Authentication protocol codes 0 to 5 follow the order of this list, MD5 through
			// SHA512. Reordering the options changes which stored code each title stands for.
			obj14.put("value", "0"+(snmpPauthProtocol.equals(String.valueOf(0))?":Y" : ":N"));
			JSONObject obj24 = new JSONObject();
			obj24.put("title", "SHA");
			obj24.put("value", "1"+(snmpPauthProtocol.equals(String.valueOf(1))?":Y" : ":N"));
			JSONObject obj32 = new JSONObject();
			obj32.put("title", "SHA224");
			obj32.put("value", "2"+(snmpPauthProtocol.equals(String.valueOf(2))?":Y" : ":N"));
			JSONObject obj4 = new JSONObject();
			obj4.put("title", "SHA256");
			obj4.put("value", "3"+ (snmpPauthProtocol.equals(String.valueOf(3))?":Y" : ":N"));
			JSONObject obj5 = new JSONObject();
			obj5.put("title", "SHA384");
			obj5.put("value", "4"+ (snmpPauthProtocol.equals(String.valueOf(4))?":Y" : ":N"));
			JSONObject obj6 = new JSONObject();
			obj6.put("title", "SHA512");
			obj6.put("value", "5"+ (snmpPauthProtocol.equals(String.valueOf(5))?":Y" : ":N"));
			
			JSONArray arry4 = new JSONArray();
			arry4.add(obj14);
			arry4.add(obj24);
			arry4.add(obj32);
			arry4.add(obj4);
			arry4.add(obj5);
			arry4.add(obj6);

			defItem10.put("id", "watch_p_auth_protocol");
			defItem10.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.auth.protocol", locale));
			defItem10.put("value", arry4);
			defItem10.put("view_type", "S" );
			defItem10.put("event","" );
			
			JSONObject defItem11 = new JSONObject();
			defItem11.put("id", "watch_p_auth_password");
			defItem11.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.auth.password", locale));
			defItem11.put("value", snmpPauthPassword);
			defItem11.put("view_type", "T" );
			defItem11.put("size", "variable" );
			defItem11.put("cls", "" );
			
			JSONObject defItem12 = new JSONObject();
			JSONObject obj15 = new JSONObject();
			obj15.put("title", "DES");
			// Privacy protocol codes 0 to 6 follow the order of this list, with 3DES last as code
			// 6.
			obj15.put("value", "0"+ (snmpPrivProtocol.equals(String.valueOf(0))?":Y" : ":N"));
			JSONObject obj25 = new JSONObject();
			obj25.put("title", "AES");
			obj25.put("value", "1"+(snmpPrivProtocol.equals(String.valueOf(1))?":Y" : ":N"));
			JSONObject obj33 = new JSONObject();
			obj33.put("title", "AES192");
			obj33.put("value", "2"+ (snmpPrivProtocol.equals(String.valueOf(2))?":Y" : ":N"));
			JSONObject obj41 = new JSONObject();
			obj41.put("title", "AES192With3DESKeyExtension");
			obj41.put("value", "3"+(snmpPrivProtocol.equals(String.valueOf(3))?":Y" : ":N"));
			JSONObject obj51 = new JSONObject();
			obj51.put("title", "AES256");
			obj51.put("value", "4"+ (snmpPrivProtocol.equals(String.valueOf(4))?":Y" : ":N"));
			JSONObject obj61 = new JSONObject();
			obj61.put("title", "AES256With3DESKeyExtension");
			obj61.put("value", "5"+ (snmpPrivProtocol.equals(String.valueOf(5))?":Y" : ":N"));
			
			JSONObject obj7 = new JSONObject();
			obj7.put("title", "3DES");
			obj7.put("value", "6"+ (snmpPrivProtocol.equals(String.valueOf(6))?":Y" : ":N"));
			
			JSONArray arry5 = new JSONArray();
			arry5.add(obj15);
			arry5.add(obj25);
			arry5.add(obj33);
			arry5.add(obj41);
			arry5.add(obj51);
			arry5.add(obj61);
			arry5.add(obj7);
			
			defItem12.put("id", "watch_snmp_priv_protocol");
			defItem12.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.priv.protocol", locale));
			defItem12.put("value", arry5);
			defItem12.put("view_type", "S" );
			defItem12.put("event","" );
			
			JSONObject defItem13 = new JSONObject();
			defItem13.put("id", "watch_snmp_priv_password");
			defItem13.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.priv.password", locale));
			defItem13.put("value", snmpPrivPassword);
			defItem13.put("view_type", "T" );
			defItem13.put("size", "variable" );
			defItem13.put("cls", "" );
			
			JSONObject defItem14 = new JSONObject();
			defItem14.put("id", "watch_snmp_contextname");
			defItem14.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.contextname", locale));
			defItem14.put("value", snmpContextName);
			defItem14.put("view_type", "T" );
			defItem14.put("size", "variable" );
			defItem14.put("cls", "" );
			
			JSONObject defItem15 = new JSONObject();
			defItem15.put("id", "watch_snmp_engined");
			defItem15.put("title", GlobalMessageSourceAccessor.instance().getMessage("lsc.title.snmp.engineid", locale));
			defItem15.put("value", snmpEngined);
			defItem15.put("view_type", "T" );
			defItem15.put("size", "variable" );
			defItem15.put("cls", "" );
			
			jArray.add(defItem6);
			jArray.add(defItem7);
			jArray.add(defItem8);
			jArray.add(defItem9);
			jArray.add(defItem10);
			jArray.add(defItem11);
			jArray.add(defItem12);
			jArray.add(defItem13);
			jArray.add(defItem14);
			jArray.add(defItem15);
			
		}
	
		jObject.put("defWatchItemList", jArray);
		// The analysis type is sent after any ETM override, so it can differ from the stored
		// value.
		jObject.put("analysisType", analysisType);
		
		return jObject;
	}
}
