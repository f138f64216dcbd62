/*
 * Static entry points that read license files and build License or XorLicense objects, plus
 * helpers that read the raw license text from the home directory's etc folder and decide whether
 * mail alerts go out. The read helpers check LicenseManager first and return an empty string when
 * the service is not licensed or the file can't be read; read errors are logged, not thrown.
 */
package com.selnolia.lsc.utils.lic;

import com.selnolia.lsc.db.env.service.EnvironmentMgmtService;
import com.selnolia.lsc.global.LicenseManager;
import com.selnolia.lsc.utils.system.ApplicationConfigUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseLoader {

	private static Logger logger = LogManager.getLogger(LicenseLoader.class);
	/**
	 * Created once when the class loads and shared by every call to isMailAlertEnabled.
	 */
	private static EnvironmentMgmtService environmentService = new EnvironmentMgmtService();
	
	public static License loadLicense(File from_path)
			throws Exception{
		// Reads the whole file into memory; parse errors from the License constructor propagate to
		// the caller.
		byte[] data = FileUtils.readFileToByteArray(from_path);
		return parseLicense(data);
	}

	public static License parseLicense(byte[] data)
			throws Exception{
		License lic = new License(data);		
		return lic;
	}
	
	public static XorLicense loadProLicense(File from_path)
			throws Exception{
		byte[] data = FileUtils.readFileToByteArray(from_path);
		return parseProLicense(data);
	}

	public static XorLicense parseProLicense(byte[] data)
			throws Exception{
		XorLicense lic = new XorLicense(data);		
		return lic;
	}
	
	public static String readLscLicense() {
		String licKey = "";
		
		// The LSC file is read only when hasServiceLicense is true, whereas readNssLicense depends
		// on isServiceAvailable.
		if(LicenseManager.hasServiceLicense()) {
			try {
				File licenseFile = new File(ApplicationConfigUtil.getHomeDirectory()+"/etc", "license_lsc.dat");
				// The content is returned exactly as read, including any trailing newline.
				licKey = FileUtils.readFileToString(licenseFile, "UTF-8");
			} catch (IOException e1) {
				logger.error("LSC get License : " + e1.getMessage());
			}
		}
		
		return licKey;
	}
	
	public static String readNssLicense() {
		String licKey = "";
		
		if(LicenseManager.isServiceAvailable()) {
			try {
				File licenseFile = new File(ApplicationConfigUtil.getHomeDirectory()+"/etc", "license.dat");
				licKey = FileUtils.readFileToString(licenseFile, "UTF-8");				
			} catch (IOException e1) {
				logger.error("NSS get License : " + e1.getMessage());
			}
		}
		
		return licKey;
	}
	
	/**
	 * Returns true whenever the service is unavailable, whatever the setting. Otherwise it returns
	 * true only for option "1", and missing, empty or "undefined" values count as "1"; a value of
	 * "2" with the service available gives false.
	 */
	public static boolean isMailAlertEnabled() {
		String alertSendType = environmentService.getValue("mail_alert_method_type_opt");
		if(StringUtils.isEmpty(alertSendType)
				|| alertSendType.equals("undefined")) {
			alertSendType = "1";
		}
		
		if(!LicenseManager.isServiceAvailable()) {
			return true;
		}
		
		if(alertSendType.equals("1")) {
			return true;
		}
		
		return false;
	}
	
}
