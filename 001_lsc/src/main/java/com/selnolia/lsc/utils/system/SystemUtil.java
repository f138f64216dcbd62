/*
 * Reports host and JVM resource figures for display: CPU load, physical and heap memory
 * percentages, total and per-disk usage, and per-root size details, mostly rounded through the
 * shared "##.##" formatter. It also returns version strings read from EnvironmentMgmtService under
 * the keys sys_version and sys_build, caching those two in static fields. The methods are
 * independent static calls with no required order. The only shared state is the formatters and the
 * two cached version strings.
 */
package com.selnolia.lsc.utils.system;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;

public class SystemUtil {

	private static Logger logger = LogManager.getLogger(SystemUtil.class);	
	
	/**
	 * Keeps at most two fraction digits and drops trailing zeros, so 37.456 becomes "37.46" and
	 * 50.0 becomes "50"; the separator follows the default locale.
	 */
	private static NumberFormat decimalFormat = new DecimalFormat("##.##");
	private static NumberFormat numberFormat = NumberFormat.getNumberInstance();
	
	/**
	 * Empty until first lookup; getLscSysVersion and getLscBuildVersion fill these lazily.
	 */
	private static String sysVersion = "";
	private static String buildVersion = "";
	
	public static String queryCpuUsage() {
		String cpuUsage = "0";
		try {
			OperatingSystemMXBean osMBean = ManagementFactory.getPlatformMXBean(
                    com.sun.management.OperatingSystemMXBean.class);
			// getSystemCpuLoad gives a 0.0 to 1.0 fraction for the whole system, or a negative
			// value when unavailable, so 0.25 becomes 25.
			double fusage = osMBean.getSystemCpuLoad() * 100;

			if(fusage < 0) 
				fusage = 0;

			cpuUsage = decimalFormat.format(fusage);

		}catch(Exception e) {
			// On any failure the initial "0" is returned.
			logger.error(e.getMessage());
		}
		
		return cpuUsage;
	}
	
	@SuppressWarnings("restriction")
	public static String queryMemoryUsage() {
		
		// Percentage of physical RAM in use, e.g. 16 GB total with 4 GB free gives "75".
		OperatingSystemMXBean operatingSystemMXBean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		double freeMem = operatingSystemMXBean.getFreePhysicalMemorySize();
		// 가용 총 메모리
		double totalMem = operatingSystemMXBean.getTotalPhysicalMemorySize();
		// 사용량
		double usedPercent = ((totalMem - freeMem) / totalMem) * 100;
		return decimalFormat.format(usedPercent);
	}
	
	public static String queryRumtimeMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();
		
		// total available memory
		double maxMemory = runtime.maxMemory();
		// memory currently in use
		double usedMemory = runtime.totalMemory() - runtime.freeMemory();
		double freeMemory = maxMemory - usedMemory;
		
		// Since freeMemory is max minus used, this reduces to used / max against the heap limit,
		// not the committed heap; max 1024 MB with 256 MB used gives "25".
		double usedPercent = ((maxMemory - freeMemory) / maxMemory) * 100;
	
		return decimalFormat.format(usedPercent);
	}
	
	/**
	 * 전체 디스크 사용율을 구한다.
	 * @return 전체 디스크 사용율
	 */
	public static String queryTotalDiskUsage() {
		File[] roots = File.listRoots();
		double totalDiskSize = 0;
		double totalDiskUsable = 0;
		for (File root : roots) {
			// Integer division happens before the Double is built, so each root is counted in
			// whole megabytes.
			totalDiskSize += new Double(root.getTotalSpace() / 1024 / 1024);
			totalDiskUsable += new Double(root.getUsableSpace() / 1024 / 1024);
		}
		
		// Example: 500000 MB total and 125000 MB usable gives 25 usable, so "75" is returned.
		double usablePercent = (totalDiskUsable / totalDiskSize)*100;
		double usagePercent = 100 - usablePercent;
		
		return decimalFormat.format(usagePercent);
	}
	/**
	 * 각 디스크 별 사용율을 구한다
	 * @return
	 */
	public static String queryAllDiskUsage() {
		// Maps each disk name to its formatted usage percent and is returned as a JSON object
		// string.
		JSONObject allDisk = new JSONObject();
		
		try {
			if (Platform.WINDOWS) {
				File[] roots = File.listRoots();
				
				FileSystemView fsv = FileSystemView.getFileSystemView();
				for (File root : roots) {
					
					double totalDiskSize = new Double(root.getTotalSpace() / 1024 / 1024);
					double totalDiskUsable = new Double(root.getUsableSpace() / 1024 / 1024);
					
					double usablePercent = (totalDiskUsable / totalDiskSize)*100;
					double usagePercent = 100 - usablePercent;	
					
					allDisk.put(fsv.getSystemDisplayName(root), decimalFormat.format(usagePercent));
				}
			
			}else {
				FileSystem fs = FileSystems.getDefault();
				
				for (FileStore store : fs.getFileStores()) {
					// Stores reporting zero size and read-only stores are left out of the result.
					if ( store.getTotalSpace() == 0 || store.isReadOnly() ) {
						continue;
					}
					
					String name = store.toString();
					// A name such as "/home (/dev/sdb1)" is cut to "/home"; a "(" at position 0
					// does not qualify.
					if(name.indexOf("(") > 0 && name.indexOf(")") > 0) {
						name = name.substring(0, name.indexOf("("));
						name = name.trim();
					}
					
					double totalDiskSize = new Double(store.getTotalSpace() / 1024 / 1024);
					double totalDiskUsable = new Double(store.getUsableSpace() / 1024 / 1024);
					
					double usablePercent = (totalDiskUsable / totalDiskSize)*100;
					double usagePercent = 100 - usablePercent;	
					
					// Stores whose trimmed names match overwrite the earlier entry.
					allDisk.put(name, decimalFormat.format(usagePercent));
				}
			} 
		}catch(Exception e) {
			// Entries put before a failure are still returned in the JSON.
			logger.warn(e.getMessage());
		}
		return allDisk.toJSONString();
	}
	
	/**
	 * 디스크별 사용량 정보를 구한다.
	 * @return
	 */
	public static List<Map> queryDiskInfoList(){
		
		List<Map> diskList = new ArrayList<>();
		
		File[] roots = File.listRoots();
		
		for(File root : roots) {
			
			// Used space here is total minus free space, whereas the other disk methods work from
			// usable space.
			double used = root.getTotalSpace() - root.getFreeSpace();
			double usedPercent = 0;
			
			// A root reporting no used space keeps a usage of 0.
			if(used != 0) {	
				usedPercent = (used / root.getTotalSpace()) * 100;
			}

			Map<String, Object>  fileSystem = new HashMap<>();
			// Each backslash in the path is doubled.
			fileSystem.put("dev_name", root.getAbsolutePath().replace("\\", "\\\\"));
			fileSystem.put("dir_name", root.getAbsolutePath().replace("\\", "\\\\"));
			// Whole megabytes are grouped per the default locale, e.g. "476,837MB".
			fileSystem.put("total", numberFormat.format(new Long(root.getTotalSpace() / 1024 / 1024)) + "MB");
			fileSystem.put("avail", numberFormat.format(new Long(root.getUsableSpace() / 1024 / 1024)) + "MB");
			fileSystem.put("free", numberFormat.format(new Long(root.getFreeSpace() / 1024 / 1024)) + "MB");
			fileSystem.put("used", numberFormat.format(new Double(used / 1024.00 / 1024.00)) + "MB");
			// Locale.ROOT gives a "." separator so new Double can parse the text; 42.567 becomes
			// "42.57" and then "42.57%".
			fileSystem.put("usage", new Double(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(usedPercent)) + "%");
			
			diskList.add(fileSystem);
		}
	
		return diskList;
	}
	
	public static String getSystemVersion() {
		return getLscSysVersion();
	}
	
	public static String getCollectorVersion() {
		// Looks both values up on every call, without using the cached fields.
		EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
		String sysVersion = envMgmtService.getValue("sys_version");
		String sysBuildNumber = envMgmtService.getValue("sys_build");

		String versionInfo = sysVersion + " BuildNumber:" + sysBuildNumber;
		
		return versionInfo;
	}



	public static String getLscSysVersion() {
		// The lookup runs again whenever the cached value is empty or null, so an empty result is
		// retried on the next call.
		if(StringUtils.isEmpty(sysVersion)) {
			EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
			sysVersion = envMgmtService.getValue("sys_version");
		}
		return sysVersion;		
	}
	
	public static String getLscBuildVersion() {
		if(StringUtils.isEmpty(buildVersion)) {
			EnvironmentMgmtService envMgmtService = new EnvironmentMgmtService();
			buildVersion = envMgmtService.getValue("sys_build");
		}
		return buildVersion;		
	}
}
