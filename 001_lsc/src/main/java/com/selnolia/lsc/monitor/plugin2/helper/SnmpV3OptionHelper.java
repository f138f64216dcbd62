/*
 * Gives this package an SNMPv3 option type that adds nothing to `SnmpV3Option`.
 */
package com.selnolia.lsc.monitor.plugin2.helper;

import com.selnolia.lsc.monitor.func.snmp.SnmpV3Option;

/**
 * SNMPv3オプション情報コンテナ
 */
public class SnmpV3OptionHelper extends SnmpV3Option {

	public SnmpV3OptionHelper() {
		super();
	}

}
