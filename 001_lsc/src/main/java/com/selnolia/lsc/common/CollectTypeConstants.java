/*
 * Defines the three-letter collection type codes and the helpers that group them, name them and
 * map them to numeric IDs. The boolean classifiers and the name lookups compare with
 * equalsIgnoreCase, so "htp" and "HTP" behave alike. getWatchCategoryId and getLogTypeId use exact
 * equals instead. Every helper calls a method on collectType, so a null code throws
 * NullPointerException. The name helpers resolve text through GlobalMessageSourceAccessor for the
 * given locale, and getCollectTypeNameForWatchList delegates to getCollectTypeName for every code
 * except its seven file-style codes.
 */
package com.selnolia.lsc.common;

import com.google.common.collect.Lists;
import com.selnolia.lsc.utils.spring.GlobalMessageSourceAccessor;

import java.util.List;
import java.util.Locale;

/**
 *
 * 수집유형 정의
 *
 */
public class CollectTypeConstants {
	/**
	 * Codes are compared case-insensitively by most helpers but case-sensitively by the two ID
	 * mappers, so a lower-case "sys" gets a name yet maps to log type "0".
	 */
	public static final String COLLECT_TYPE_SYSLOG = "SYS";

	public static final String COLLECT_TYPE_SNMP = "SNP";

    public static final String COLLECT_TYPE_SNMP_TRAP = "SNT";

    public static final String COLLECT_TYPE_PORT = "PMT";

    public static final String COLLECT_TYPE_PING = "PNG";

    public static final String COLLECT_TYPE_HTTP = "HTP";

    public static final String COLLECT_TYPE_HTTPS = "HTS";

    public static final String COLLECT_TYPE_FTP_PASSIVE = "FPS";

    public static final String COLLECT_TYPE_FTP_ACTIVE = "FPT";

    public static final String COLLECT_TYPE_SCP = "SCP";

    public static final String COLLECT_TYPE_FILE_COPY = "FLC";

    public static final String COLLECT_TYPE_FILE_MOVE = "FLM";

    public static final String COLLECT_TYPE_FTP_SERVER = "FTS";

	public static final String COLLECT_TYPE_WMI_EVENT = "WEL";

	public static final String COLLECT_TYPE_WMI_MON = "WMM";

	public static final String COLLECT_TYPE_URL = "URL";

	/**
	 * The deprecated FTP code is still resolved by getCollectTypeName, but it is absent from the
	 * monitor list, the classifiers and both ID maps.
	 */
	@Deprecated
	public static final String COLLECT_TYPE_FTP = "FTP";

	/**
	 * FLP is recognized only by getCollectTypeName; every other helper treats it as unknown.
	 */
	public static final String COLLECT_TYPE_FILE = "FLP";

    public static final String COLLECT_TYPE_MQTT = "MQT";

    public static final String COLLECT_TYPE_METRICS_MON = "MTR";

    public static final String COLLECT_TYPE_METRICS_LOG = "MTC";

	public static final String COLLECT_TYPE_OFFICE365_AUDIT_LOG = "OFA";

    public static final String COLLECT_TYPE_VMWARE = "VMM";

	public static final String COLLECT_TYPE_AWS_CLOUDWATCH ="ACW";

	public static final String COLLECT_TYPE_AWS_CLOUDWATCH_LOG ="ACL";

	public static final String COLLECT_TYPE_BOX_LOG ="BOX";

	public static final String COLLECT_TYPE_GOOGLE_WORKSPACE_AUDIT_LOG ="GWA";

	public static final String COLLECT_TYPE_ARUBA ="ARB";

	public static final String COLLECT_TYPE_APEX_CENTRAL_LOG = "TAC";

	public static final String COLLECT_TYPE_CATO_LOG = "CTO";

	public static final String COLLECT_TYPE_PLUGIN = "PLG";

    /**
     * Returns 26 of the 31 codes declared here, leaving out SYS, SNT, MQT, FTP and FLP. The order
     * of add calls is the order callers receive.
     */
    public static List<String> getMonitorCollectTypeList() {
        // A new list is built on every call, so a caller can add or remove entries without
        // affecting later calls.
        List<String> collectTypeList = Lists.newArrayList();
        collectTypeList.add(COLLECT_TYPE_PING);
        collectTypeList.add(COLLECT_TYPE_SNMP);
        collectTypeList.add(COLLECT_TYPE_PORT);
        collectTypeList.add(COLLECT_TYPE_WMI_EVENT);
        collectTypeList.add(COLLECT_TYPE_WMI_MON);
        collectTypeList.add(COLLECT_TYPE_FILE_COPY);
        collectTypeList.add(COLLECT_TYPE_FILE_MOVE);
        collectTypeList.add(COLLECT_TYPE_FTP_PASSIVE);
        collectTypeList.add(COLLECT_TYPE_FTP_ACTIVE);
        collectTypeList.add(COLLECT_TYPE_SCP);
        collectTypeList.add(COLLECT_TYPE_HTTP);
        collectTypeList.add(COLLECT_TYPE_HTTPS);
        collectTypeList.add(COLLECT_TYPE_FTP_SERVER);
        collectTypeList.add(COLLECT_TYPE_URL);
        collectTypeList.add(COLLECT_TYPE_METRICS_MON);
        collectTypeList.add(COLLECT_TYPE_METRICS_LOG);
        collectTypeList.add(COLLECT_TYPE_VMWARE);
        collectTypeList.add(COLLECT_TYPE_AWS_CLOUDWATCH);
        collectTypeList.add(COLLECT_TYPE_AWS_CLOUDWATCH_LOG);
        collectTypeList.add(COLLECT_TYPE_OFFICE365_AUDIT_LOG);
        collectTypeList.add(COLLECT_TYPE_BOX_LOG);
        collectTypeList.add(COLLECT_TYPE_GOOGLE_WORKSPACE_AUDIT_LOG);
        collectTypeList.add(COLLECT_TYPE_ARUBA);
        collectTypeList.add(COLLECT_TYPE_APEX_CENTRAL_LOG);
        collectTypeList.add(COLLECT_TYPE_CATO_LOG);
		collectTypeList.add(COLLECT_TYPE_PLUGIN);
        return collectTypeList;
    }

    /**
     * Matches 17 codes without regard to case. They are the HTTP/FTP/SCP/file copy-move transfers
     * plus WEL, MTC, PLG, ACL, OFA, BOX, GWA, TAC and CTO. Any other non-null code, including SYS
     * and MQT, returns false.
     */
    public static boolean isFileCollection(String collectType) {
		if (collectType.equalsIgnoreCase(COLLECT_TYPE_HTTP)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_HTTPS)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_SERVER)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_PASSIVE)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_ACTIVE)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_SCP)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_WMI_EVENT)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_METRICS_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_PLUGIN)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_AWS_CLOUDWATCH_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_OFFICE365_AUDIT_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FILE_COPY)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FILE_MOVE)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_BOX_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_GOOGLE_WORKSPACE_AUDIT_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_APEX_CENTRAL_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_CATO_LOG)) {
			return true;
		}

    	return false;
    }

	/**
	 * Accepts every code that isFileCollection accepts plus SYS and MQT, 19 in all. Adding a code
	 * to isFileCollection therefore usually means adding it here too.
	 */
	public static boolean isSettingTypeCollection(String collectType) {
		if (collectType.equalsIgnoreCase(COLLECT_TYPE_PLUGIN)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_SYSLOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_HTTP)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_HTTPS)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_SERVER)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_PASSIVE)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_ACTIVE)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_SCP)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_WMI_EVENT)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_METRICS_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_AWS_CLOUDWATCH_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_OFFICE365_AUDIT_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_MQTT)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FILE_COPY)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FILE_MOVE)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_BOX_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_GOOGLE_WORKSPACE_AUDIT_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_APEX_CENTRAL_LOG)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_CATO_LOG)) {
			return true;
		}

		return false;
	}

	/**
	 * Narrower than isFileCollection: only the eight transfer-style codes FTS, HTP, HTS, FPS, FPT,
	 * SCP, FLC and FLM return true, so log-API types such as BOX or CTO return false.
	 */
	public static boolean isDownloadableCollection(String collectType) {
		if (collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_SERVER)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_HTTP)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_HTTPS)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_PASSIVE)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_ACTIVE)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_SCP)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FILE_COPY)
				|| collectType.equalsIgnoreCase(COLLECT_TYPE_FILE_MOVE)) {
			return true;
		}

		return false;
	}


    /**
     * Walks a chain of case-insensitive comparisons and returns the localized title from the first
     * matching message key. For example, "cto" resolves the key lsc.title.monitor.cto.
     */
    public static String getCollectTypeName(String collectType , Locale locale) {
		// The accessor is fetched once per call and reused by whichever branch matches.
		GlobalMessageSourceAccessor messageAccessor = GlobalMessageSourceAccessor.instance();

        if (collectType.equalsIgnoreCase(COLLECT_TYPE_SYSLOG)) {
			/** syslog */
			return messageAccessor.getMessage("lsc.title.monitor.syslog", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_MQTT)) {
	    	/** mqtt */
			return messageAccessor.getMessage("lsc.title.monitor.mqtt", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_SNMP)) {
	    	/** snmp */
			return messageAccessor.getMessage("lsc.title.monitor.snmp", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_SNMP_TRAP)) {
	    	/** trap */
			return messageAccessor.getMessage("lsc.title.monitor.trap", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_HTTP)) {
	    	/** http */
			return messageAccessor.getMessage("lsc.title.monitor.http", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_HTTPS)) {
	    	/** https */
        	return messageAccessor.getMessage("lsc.title.monitor.https", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_FTP)) {
	    	/** ftp */
        	return messageAccessor.getMessage("lsc.title.monitor.ftp", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_ACTIVE)) {
	    	/** ftp active */
        	return messageAccessor.getMessage("lsc.title.monitor.ftp.active", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_PASSIVE)) {
	    	/** ftp passive */
        	return messageAccessor.getMessage("lsc.title.monitor.ftp.passive", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_SERVER)) {
	    	/** ftp server */
        	return messageAccessor.getMessage("lsc.title.monitor.ftpserver", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_SCP)) {
	    	/** scp */
        	return messageAccessor.getMessage("lsc.title.monitor.scp", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_FILE)) {
	    	/** file */
        	return messageAccessor.getMessage("lsc.title.monitor.file", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_FILE_COPY)) {
			/** file copy */
        	return messageAccessor.getMessage("lsc.title.monitor.file.copy", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_FILE_MOVE)) {
			/** file move */
        	return messageAccessor.getMessage("lsc.title.monitor.file.move", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_WMI_EVENT)) {
	    	/** wmi event */
        	return messageAccessor.getMessage("lsc.title.monitor.wmi", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_WMI_MON)) {
	    	/** wmm */
        	return messageAccessor.getMessage("lsc.title.monitor.wmm", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_PORT)) {
	    	/** port */
        	return messageAccessor.getMessage("lsc.title.monitor.port", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_PING)) {
	    	/** ping */
        	return messageAccessor.getMessage("lsc.title.monitor.ping", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_URL)) {
	    	/** url */
        	return messageAccessor.getMessage("lsc.title.monitor.url", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_MQTT)) {
			/** mqtt */
			return messageAccessor.getMessage("lsc.title.monitor.mqtt", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_METRICS_MON)) {
			/** metrics */
			return messageAccessor.getMessage("lsc.title.monitor.metrics", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_METRICS_LOG)) {
	    	/** metrics log*/
        	return messageAccessor.getMessage("lsc.title.monitor.metrics_log", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_VMWARE)) {
			/** vmware */
			return messageAccessor.getMessage("lsc.title.monitor.vmware", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_AWS_CLOUDWATCH)) {
			/** acw */
			return messageAccessor.getMessage("lsc.title.monitor.acw", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_AWS_CLOUDWATCH_LOG)) {
			/** acl */
			return messageAccessor.getMessage("lsc.title.monitor.acl", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_OFFICE365_AUDIT_LOG)) {
			/** ofa */
			return messageAccessor.getMessage("lsc.title.monitor.office365", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_BOX_LOG)) {
			/** box */
			return messageAccessor.getMessage("lsc.title.monitor.box", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_GOOGLE_WORKSPACE_AUDIT_LOG)) {
			/** gwa */
			return messageAccessor.getMessage("lsc.title.monitor.gwa", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_ARUBA)) {
			/** aruba */
			return messageAccessor.getMessage("lsc.title.monitor.aruba", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_APEX_CENTRAL_LOG)) {
			/** tac */
			return messageAccessor.getMessage("lsc.title.monitor.tac", locale);
		} else if (collectType.equalsIgnoreCase(COLLECT_TYPE_CATO_LOG)) {
			/** cto */
			return messageAccessor.getMessage("lsc.title.monitor.cto", locale);
        } else if (collectType.equalsIgnoreCase(COLLECT_TYPE_PLUGIN)) {
			/** plugin */
			return messageAccessor.getMessage("lsc.title.monitor.plugin", locale);
		} else {
			// Unknown codes are returned as given, so getCollectTypeName("XYZ", locale) yields
			// "XYZ" rather than failing.
			return collectType;
		}
    }

    /**
     * Groups seven transfer codes under one generic file title for watch-list display. FTS is not
     * in this group and keeps its own ftpserver title through getCollectTypeName.
     */
    public static String getCollectTypeNameForWatchList(String collectType , Locale locale) {
    	if (collectType.equalsIgnoreCase(COLLECT_TYPE_HTTP)
			|| collectType.equalsIgnoreCase(COLLECT_TYPE_HTTPS)
			|| collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_PASSIVE)
			|| collectType.equalsIgnoreCase(COLLECT_TYPE_FTP_ACTIVE)
			|| collectType.equalsIgnoreCase(COLLECT_TYPE_SCP)
			|| collectType.equalsIgnoreCase(COLLECT_TYPE_FILE_COPY)
			|| collectType.equalsIgnoreCase(COLLECT_TYPE_FILE_MOVE)) {
    		// HTP, HTS, FPS, FPT, SCP, FLC and FLM all collapse to the same lsc.title.monitor.file
    		// label, so they show as one category in the watch list.
    		return GlobalMessageSourceAccessor.instance().getMessage("lsc.title.monitor.file", locale);   /** 파일 */
		} else {
		   // Every other code, including FTS, gets the same title it would get from
		   // getCollectTypeName.
		   return getCollectTypeName(collectType, locale);
		}
    }

    /**
     * Maps only the 12 monitoring-style codes to watch category IDs. Where a code also appears in
     * getLogTypeId, it gets the same number, for example PNG gives "100" and ARB gives "133".
     */
    public static String getWatchCategoryId(String collectType) {
		// Comparison is exact here, so "png" in lower case falls through to "-1".
		if (collectType.equals(COLLECT_TYPE_PING)) {
			return "100";	/* LOGTYPE_PING */
		} else if (collectType.equals(COLLECT_TYPE_PORT)) {
			return "101";	/* LOGTYPE_PORT */
		} else if (collectType.equals(COLLECT_TYPE_SNMP_TRAP)) {
			return "103";	/* LOGTYPE_SNMP_TRAP */
		} else if (collectType.equals(COLLECT_TYPE_WMI_EVENT)) {
			return "108";	/* LOGTYPE_WMI_EVENT */
		} else if (collectType.equals(COLLECT_TYPE_SNMP)) {
			return "109";	/* LOGTYPE_SNMP */
		} else if (collectType.equals(COLLECT_TYPE_VMWARE)) {
			return "117";
		} else if (collectType.equals(COLLECT_TYPE_URL)) {
			return "122";
		} else if (collectType.equals(COLLECT_TYPE_MQTT)) {
			return "123";
		} else if (collectType.equals(COLLECT_TYPE_METRICS_MON)) {
			return "124";
		} else if (collectType.equals(COLLECT_TYPE_WMI_MON)) {
			return "126";
		} else if (collectType.equals(COLLECT_TYPE_AWS_CLOUDWATCH)) {
			return "127";
		} else if (collectType.equals(COLLECT_TYPE_ARUBA)) {
			return "133";
		}
		// "-1" marks a code with no watch category, such as SYS, HTP or CTO.
		return "-1";
	}

    /**
     * Maps each supported code to its log type ID with exact, case-sensitive matching. It covers
     * the log-collecting codes as well as the monitoring ones, for example SYS gives "102" and CTO
     * gives "135".
     */
    public static String getLogTypeId(String collectType) {
		// Unlike the classifiers above, this uses equals, so getLogTypeId("htp") returns "0" while
		// isFileCollection("htp") returns true.
		if (collectType.equals(COLLECT_TYPE_PING)) {
			return "100";	/* LOGTYPE_PING */
		} else if (collectType.equals(COLLECT_TYPE_PORT)) {
			return "101";	/* LOGTYPE_PORT */
		} else if (collectType.equals(COLLECT_TYPE_SYSLOG)) {
			return "102";	/* LOGTYPE_SYSLOG */
		} else if (collectType.equals(COLLECT_TYPE_SNMP_TRAP)) {
			return "103";	/* LOGTYPE_SNMP_TRAP */
		} else if (collectType.equals(COLLECT_TYPE_HTTP)) {
			return "104";	/* LOGTYPE_HTTP */
		} else if (collectType.equals(COLLECT_TYPE_SCP)) {
			return "106";	/* LOGTYPE_SCP */
		} else if (collectType.equals(COLLECT_TYPE_WMI_EVENT)) {
			return "108";	/* LOGTYPE_WMI_EVENT */
		} else if (collectType.equals(COLLECT_TYPE_SNMP)) {
			return "109";	/* LOGTYPE_SNMP */
		} else if (collectType.equals(COLLECT_TYPE_HTTPS)) {
			return "110";	/* LOGTYPE_HTTPS */
		} else if (collectType.equals(COLLECT_TYPE_FTP_PASSIVE)) {
			return "111";	/* LOGTYPE_FTP_PASSIVE */
		} else if (collectType.equals(COLLECT_TYPE_FTP_ACTIVE)) {
			return "112";	/* LOGTYPE_FTP_ACTIVE */
		} else if (collectType.equals(COLLECT_TYPE_FILE_COPY)) {
			return "113";	/* LOGTYPE_FILE_COPY */
		} else if (collectType.equals(COLLECT_TYPE_FILE_MOVE)) {
			return "114";	/* LOGTYPE_FILE_MOVE */
		} else if (collectType.equals(COLLECT_TYPE_FTP_SERVER)) {
			return "115";	/* LOGTYPE_FTP */
		} else if (collectType.equals(COLLECT_TYPE_VMWARE)) {
			return "117";	/* LOGTYPE_VMWARE */
		} else if (collectType.equals(COLLECT_TYPE_URL)) {
			return "122";
		}  else if (collectType.equals(COLLECT_TYPE_MQTT)) {
			return "123";
		}  else if (collectType.equals(COLLECT_TYPE_METRICS_MON)) {
			return "124";
		} else if (collectType.equals(COLLECT_TYPE_METRICS_LOG)) {
			return "125";
		} else if (collectType.equals(COLLECT_TYPE_PLUGIN)) {
			// PLG maps to 136 even though it sits between 125 and 128 in this chain; the IDs are
			// fixed per code and do not follow branch order.
			return "136";
		} else if (collectType.equals(COLLECT_TYPE_OFFICE365_AUDIT_LOG)) {
			return "128";
		} else if (collectType.equals(COLLECT_TYPE_AWS_CLOUDWATCH_LOG)) {
			return "129";
		} else if (collectType.equals(COLLECT_TYPE_BOX_LOG)) {
			return "131";
		} else if (collectType.equals(COLLECT_TYPE_GOOGLE_WORKSPACE_AUDIT_LOG)) {
			return "132";
		} else if (collectType.equals(COLLECT_TYPE_ARUBA)) {
			return "133";
		} else if (collectType.equals(COLLECT_TYPE_APEX_CENTRAL_LOG)) {
			return "134";
		} else if (collectType.equals(COLLECT_TYPE_CATO_LOG)) {
			return "135";
		} else {
			// "0" is the fallback for unmatched codes, including ACW and WMM, which have watch
			// category IDs but no log type ID here.
			return "0";
		}
	}
}
