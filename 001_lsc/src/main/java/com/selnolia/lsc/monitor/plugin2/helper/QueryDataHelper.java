package com.selnolia.lsc.monitor.plugin2.helper;

import com.selnolia.lsc.monitor.func.snmp.QueryData;

/**
 * SNMPレスポンス情報パッケージ
 */
public class QueryDataHelper extends  QueryData{

}
