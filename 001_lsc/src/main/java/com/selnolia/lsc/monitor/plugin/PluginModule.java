/*
 * Holds one plugin module's settings as Strings, set one by one by whatever reads modules.dat.
 * Nothing here parses or checks them, so the thresholds stay text and any field that is never set
 * stays null.
 */
package com.selnolia.lsc.monitor.plugin;

/**
 * One module of a .plg1 plugin, read from modules.dat: where it shows (section), the OID it
 * answers, its script file name (oidName), titles, thresholds, and the script text.
 */
public class PluginModule {

	private String section;
	private String oid;
	private String oidName;
	private String oidTitle;
	private String dispName;
	/**
	 * The high, low and match thresholds are kept as raw text; turning them into numbers or
	 * comparisons is done by the code that evaluates the module's result.
	 */
	private String highThreadHold;
	private String lowThreadHold;
	private String matchThreadHold;
	private String script;

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getOidName() {
		return oidName;
	}

	public void setOidName(String oidName) {
		this.oidName = oidName;
	}

	public String getOidTitle() {
		return oidTitle;
	}

	public void setOidTitle(String oidTitle) {
		this.oidTitle = oidTitle;
	}

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public String getHighThreadHold() {
		return highThreadHold;
	}

	public void setHighThreadHold(String highThreadHold) {
		this.highThreadHold = highThreadHold;
	}

	public String getLowThreadHold() {
		return lowThreadHold;
	}

	public void setLowThreadHold(String lowThreadHold) {
		this.lowThreadHold = lowThreadHold;
	}

	public String getMatchThreadHold() {
		return matchThreadHold;
	}

	public void setMatchThreadHold(String matchThreadHold) {
		this.matchThreadHold = matchThreadHold;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
