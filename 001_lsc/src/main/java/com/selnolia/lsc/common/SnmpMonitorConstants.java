/*
 * Shared SNMP lookup values for the monitoring code. They cover numeric OID strings for standard
 * MIB objects and for a private subtree under PRIVATE_OID_PREFIX, short collect-name codes that
 * label each collected metric, interface status and type codes, and query defaults. The USM
 * statistics OIDs are prebuilt SNMP4J OID objects; everything else is a plain String or int, so
 * callers turn OID strings into objects themselves. The two query defaults at the end are not
 * final, so a change to them is seen by every caller in the JVM.
 */
package com.selnolia.lsc.common;

import org.snmp4j.smi.OID;

/**
 * SNMP monitoring constants: OIDs, collect names and query defaults.
 */
public class SnmpMonitorConstants {
	public static final String PRIVATE_OID_PREFIX = "1.3.6.1.4.1.9999";
	
	/**
	 * These are shared SNMP4J OID instances, and OID.append changes the instance itself, so clone
	 * one before extending it. The six counters below are children .1 to .6 of usmMIBObjects, so a
	 * startsWith check against it matches any of them. This is useful when a v3 Report names the
	 * failed check.
	 */
	public static final OID usmMIBObjects = new OID("1.3.6.1.6.3.15.1.1");
    public static final OID usmStatsUnsupportedSecLevels = new OID("1.3.6.1.6.3.15.1.1.1");
    public static final OID usmStatsNotInTimeWindows = new OID("1.3.6.1.6.3.15.1.1.2");
    public static final OID usmStatsUnknownUserNames = new OID("1.3.6.1.6.3.15.1.1.3");
    public static final OID usmStatsUnknownEngineIDs = new OID("1.3.6.1.6.3.15.1.1.4");
    public static final OID usmStatsWrongDigests = new OID("1.3.6.1.6.3.15.1.1.5");
    public static final OID usmStatsDecryptionErrors = new OID("1.3.6.1.6.3.15.1.1.6");
    
	/**
	 * All ten share PRIVATE_OID_PREFIX + ".100.0". The three memory values differ only in the last
	 * arc (.2.0, .2.1, .2.2), and the five counts likewise (.6.1 to .6.5).
	 */
	private static final String PRIVATE_OID_CPU_USAGE= "1.3.6.1.4.1.9999.100.0.1.0";
	private static final String PRIVATE_OID_PHYSICAL_MEMORY_USAGE= "1.3.6.1.4.1.9999.100.0.2.0";
	private static final String PRIVATE_OID_VITURAL_MEMORY_USAGE= "1.3.6.1.4.1.9999.100.0.2.1";
	private static final String PRIVATE_OID_SWAP_USAGE= "1.3.6.1.4.1.9999.100.0.2.2";
	private static final String PRIVATE_OID_DISK_USAGE= "1.3.6.1.4.1.9999.100.0.3.0";
	private static final String PRIVATE_OID_SESSION_COUNT= "1.3.6.1.4.1.9999.100.0.6.1";
	private static final String PRIVATE_OID_PROCESS_COUNT= "1.3.6.1.4.1.9999.100.0.6.2";
	private static final String PRIVATE_OID_CONNECTION_COUNT= "1.3.6.1.4.1.9999.100.0.6.3";
	private static final String PRIVATE_OID_SND_RCV_BIT_COUNT= "1.3.6.1.4.1.9999.100.0.6.4";
	private static final String PRIVATE_OID_SND_RCV_BYTE_COUNT= "1.3.6.1.4.1.9999.100.0.6.5";
	
	/**
	 * Collect names are the labels stored with collected values: usage values use the "rto_"
	 * prefix and count values "cnt_". Every code in this class is currently distinct, and a new
	 * one must not reuse an existing code, or two metrics would share a label.
	 */
	public static final String COLLECT_NAME_CPU_USAGE 			= "rto_cpu";
	public static final String COLLECT_NAME_MEMORY_USAGE 		= "rto_mem";
	public static final String COLLECT_NAME_PHYSICAL_MEMORY_USAGE 		= "rto_mep";
	public static final String COLLECT_NAME_VIRTUAL_MEMORY_USAGE 		= "rto_mev";
	public static final String COLLECT_NAME_SWAP_MEMORY_USAGE	= "rto_swp";
	public static final String COLLECT_NAME_DISK_USAGE 			= "rto_hdd";
	
	public static final String COLLECT_NAME_SESSION_COUNT 		= "cnt_ses";
	public static final String COLLECT_NAME_PROCESS_COUNT 		= "cnt_prc";
	public static final String COLLECT_NAME_CONNECTION_COUNT 	= "cnt_cnn";
	public static final String COLLECT_NAME_SND_RCV_BIT_COUNT 	= "cnt_sri";
	public static final String COLLECT_NAME_SND_RCV_BYTE_COUNT 	= "cnt_srb";
	
	public static final String COLLECT_NAME_SYS_UPTIME 	= "sys_utm";	
	
	/**
	 * Inbound interface values sit under .100.0.4 and outbound under .100.0.5. In both, .1 is the
	 * counter and .2 the bps value, so the two directions differ only in that one arc.
	 */
	public static final String PRIVATE_OID_IF_STATUS = "1.3.6.1.4.1.9999.100.0.4.0";
	public static final String PRIVATE_OID_IF_IN_COUNTER = "1.3.6.1.4.1.9999.100.0.4.1";
	public static final String PRIVATE_OID_IF_IN_BPS = "1.3.6.1.4.1.9999.100.0.4.2";

	public static final String PRIVATE_OID_IF_OUT_COUNTER = "1.3.6.1.4.1.9999.100.0.5.1";
	public static final String PRIVATE_OID_IF_OUT_BPS = "1.3.6.1.4.1.9999.100.0.5.2";
	
	public static final String COLLECT_NAME_IF_STATUS	= "if_sts";
	public static final String COLLECT_NAME_IF_MNT_STATUS	= "mnt_sts";
	public static final String COLLECT_NAME_IN_COUNTER 	= "cnt_i";
	public static final String COLLECT_NAME_OUT_COUNTER = "cnt_o";
	public static final String COLLECT_NAME_OUT_BPS 	= "bps_o";
	public static final String COLLECT_NAME_IN_BPS 		= "bps_i";
	public static final String COLLECT_NAME_BPS 		= "bps";
	public static final String COLLECT_NAME_CPS 		= "cps";
	public static final String COLLECT_NAME_SYS_ELAPSED_UPTIME 	= "utm";
	
	public static final String COLELCT_NAME_MNT_PRINTER_AVG_PAGE 	= "prp";	
	public static final String COLELCT_NAME_MNT_PRINTER 	= "prs";
	public static final String COLLECT_NAME_DISK_IO = "dio";
	
    /*SNMP test related constants*/
    public static final String SNMPv2MIBsystem	= ".1.3.6.1.2.1.1";
    public static final int SNMP_DEFAULT_PORT	= 161;
    
    
    
    public final static String 
    SNMPv2MIBenterprises            		= "1.3.6.1.4.1";
    
    /**
     * Scalar objects end in .0, the instance suffix SNMP needs for a GET on a non-table object;
     * without it an agent answers noSuchInstance or noSuchObject.
     */
    public final static String
    SNMPv2MIBsysSysName						= "1.3.6.1.2.1.1.5.0",
    SNMPv2MIBsysObjectID0            		= "1.3.6.1.2.1.1.2.0";
    
    public final static String
    SNMPv2MIBsysDescr0            			= "1.3.6.1.2.1.1.1.0";

    public final static String
    SNMPv2MIBsysUptime0            			= "1.3.6.1.2.1.1.3.0";
    
    /**
     * Table columns carry no instance suffix. A GET must append the row index, e.g.
     * "1.3.6.1.2.1.2.2.1.2" + ".3" for interface 3, or a walk must start at the column to read
     * every row.
     */
    public final static String
    SNMPv2MIBsysifDescr0					= "1.3.6.1.2.1.2.2.1.2";
    
    public final static String
    SNMPv2MIBsysifType						= "1.3.6.1.2.1.2.2.1.3";
   
    /**
     * The agent returns an integer here. Its string form matches the ifOperStatus constants below,
     * e.g. 2 renders as "2", which is ifOperStatusDown.
     */
    public final static String
    SNMPv2MIBsysifOperStatus0				= "1.3.6.1.2.1.2.2.1.8";


    /**
     * These high-capacity counters are 64-bit Counter64 values, which SNMPv1 cannot carry, so they
     * need SNMPv2c or v3.
     */
    public final static String			
    SNMPv2MIBifHCOutOctets					= "1.3.6.1.2.1.31.1.1.1.10"; //OUT(bytes)
    
    public final static String			
    SNMPv2MIBifHCInOctets					= "1.3.6.1.2.1.31.1.1.1.6";	 //IN(bytes)
    
    /**
     * 32-bit octet counters wrap at 4294967296. A poll of 4294967000 followed by 200 means 496
     * bytes moved (200 + 4294967296 - 4294967000), so a rate must add the wrap when the newer
     * value is smaller.
     */
    public final static String			
    SNMPv2MIBifLCOutOctets					= "1.3.6.1.2.1.2.2.1.16"; //OUT(bytes)
    
    public final static String			
    SNMPv2MIBifLCInOctets					= "1.3.6.1.2.1.2.2.1.10"; //IN(bytes)
    
    //RAM
    public final static String
    SNMPv2MIBTotalRamInMachine				= "1.3.6.1.4.1.2021.4.5.0";
    
    public final static String
    SNMPv2MIBTotalRamAvail				    = "1.3.6.1.4.1.2021.4.6.0";
    
    public final static String
    SNMPv2MIBTotalRamFree					= "1.3.6.1.4.1.2021.4.11.0";
    
    //CPU
    public final static String
    SNMPv2MIBRawUserCpuTickCount			= "1.3.6.1.4.1.2021.11.50.0";
    
    /**
     * Tick counts only grow, so usage comes from the difference of two samples. With user +30,
     * system +10, nice 0 and idle +60 ticks, the busy share is 40 / 100 = 40%.
     */
    public final static String
    SNMPv2MIBRawSystemCpuTickCount   		= "1.3.6.1.4.1.2021.11.52.0";
    
    public final static String
    SNMPv2MIBRawNiceCpuTickCount			= "1.3.6.1.4.1.2021.11.51.0";
    
    public final static String
    SNMPv2MIBRawIdleCpuTickCount			= "1.3.6.1.4.1.2021.11.53.0";
    
    public final static String
    SNMPv2MIBIdleCpuTimePercent				= "1.3.6.1.4.1.2021.11.11.0";
        
    public final static String
    SNMPv2MIBSysCpuTimePercent				= "1.3.6.1.4.1.2021.11.10.0";
    
    public final static String
    SNMPv2MIBUserCpuTimePercent				= "1.3.6.1.4.1.2021.11.9.0";
    
    public final static String
    SNMPv2MIBhrProcessorLoadLast1Min		= "1.3.6.1.4.1.2021.10.1.3.1";
    
    public final static String
    SNMPv2MIBhrProcessorLoadLast5Min		= "1.3.6.1.4.1.2021.10.1.3.2";
    
    public final static String
    SNMPv2MIBhrProcessorLoadLast15Min		= "1.3.6.1.4.1.2021.10.1.3.3";
    
    //Disk space
    public final static String
    SNMPv2MIBhrStorageIndex					= "1.3.6.1.2.1.25.2.3.1.1"; 
    
    public final static String
    SNMPv2MIBhrStorageType					= "1.3.6.1.2.1.25.2.3.1.2";
    
    public final static String
    SNMPv2MIBhrStorageDescr					= "1.3.6.1.2.1.25.2.3.1.3";

    /**
     * Storage columns are per row like the interface ones, and size and used are counted in
     * allocation units. Bytes = units × AllocUnits, e.g. 250000 × 4096 = 1,024,000,000, and usage
     * = used / size, e.g. 250000 / 500000 = 50%.
     */
    public final static String
    SNMPv2MIBhrStorageAllocUnits			= "1.3.6.1.2.1.25.2.3.1.4"; 
    
    public final static String
    SNMPv2MIBhrStorageSize					= "1.3.6.1.2.1.25.2.3.1.5";
    
    public final static String
    SNMPv2MIBhrStorageUsed					= "1.3.6.1.2.1.25.2.3.1.6";
    
    /**
     * hrStorageType returns one of these type OIDs for each row, so comparing a row's type with
     * them separates RAM, virtual memory, fixed disks and other storage.
     */
    public final static String
    hrStorageRam							= "1.3.6.1.2.1.25.2.1.2";
    
    public final static String
    hrStorageVirtualMemory					= "1.3.6.1.2.1.25.2.1.3";
    
    public final static String
    hrStorageOther							= "1.3.6.1.2.1.25.2.1.1";
    
    public final static String
    hrStorageFixedDisk						= "1.3.6.1.2.1.25.2.1.4";
    
    
    /*Summarizes some constants applied to MIB II.*/

    
    public static final String
    ifOperStatusUp							= "1";
    //The current operational state of the interface
    public static final String
    ifOperStatusDown						= "2";
    
    public static final String
    ifOperStatusTesting						= "3"; 
    
    public static final String
    ifOperStatusUnknown						= "4";
    
    public static final String
    ifOperStatusDormant						= "5";
    
    public static final String
    ifOperStatusNotPresent					= "6"; 
    
    public static final String
    ifOperStatusLowerLayerDown				= "7";
  
    
    public static final String
    ifTypeSoftwareLoopBack					= "24";
    public static final String
    ifTypeEthernetCsmacd					= "6";
    
    /**
     * A percent given as a string without the % sign; it must be parsed before comparing, e.g. a
     * usage of 85 exceeds 80.
     */
    public static final String 
    DEFAUTL_HIGH_USAGE_RATIO               = "80"; /*80%*/
    
    public static final int SNMP_VALUE_TYPE_NUMBER = 1;
    public static final int SNMP_VALUE_TYPE_STRING = 2;
    
    /**
     * A request that exhausts its retries fails after (3 + 1) × 5000 = 20000 ms if these go to an
     * SNMP4J target, because SNMP4J does not count the first try as a retry.
     */
    public static int DEFAUTL_QUERY_TIMEOUT_MS = 5000;
    public static int DEFAULT_RETRY_COUNT = 3;
    
}
