/*
 * Supplies a fixed application master list that is built in memory, with no database query.
 */
package com.selnolia.lsc.db.collect.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * アプリケーションマスタ管理サービス
 */
public class ApplicationMasterMgmtService {

	/**
	 * Builds a new list on each call, holding five entries in fixed order: ids "00" through "04"
	 * as two-digit strings under the key app_id and display names under app_name. Callers may
	 * change the returned list and maps without affecting later calls.
	 */
	public List<Map<String, String>> selectApplicationMasterList() {

		List<Map<String, String>> appMasterList = Lists.newArrayList();
		Map<String, String> sendmail = Maps.newHashMap();
		sendmail.put("app_id", "00");
		sendmail.put("app_name", "Sendmail");
		appMasterList.add(sendmail);

		Map<String, String> postfix = Maps.newHashMap();
		postfix.put("app_id", "01");
		postfix.put("app_name", "Postfix");
		appMasterList.add(postfix);

		Map<String, String> apache = Maps.newHashMap();
		apache.put("app_id", "02");
		apache.put("app_name", "Apache");
		appMasterList.add(apache);

		Map<String, String> paloAlto = Maps.newHashMap();
		paloAlto.put("app_id", "03");
		paloAlto.put("app_name", "PaloAlto");
		appMasterList.add(paloAlto);

		Map<String, String> vpn = Maps.newHashMap();
		vpn.put("app_id", "04");
		vpn.put("app_name", "VPN(Firewall)");
		appMasterList.add(vpn);

		return appMasterList;
	}

}
